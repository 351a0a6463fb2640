package com.mivorio.dev492494.app702616;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Host host = new Host();

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void choosingTheDefaultPlayModeStoresItAndShowsItAsSummary() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        host.settle();
        View root = screen.getWindow().getDecorView();
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        ((View) findText(root, "Default play mode").getParent()).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        host.settle();
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertTrue("the summary follows the choice", findText(root, "Download first") != null);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue("Up closes the screen", screen.isFinishing());
    }

    private void addActivity(String scheme) {
        ComponentName handler = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void storeLinksOpenTheStoreElseTheBrowserElseSaySo() {
        new Market154417().runIntent(host.app);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals("Unable to open the store page.", ShadowToast.getTextOfLatestToast());

        addActivity("https");
        new Market154418().runIntent(host.app);
        assertEquals("https://play.google.com/store/apps/developer?id=Mivorio", shadowOf(host.app).getNextStartedActivity().getDataString());

        addActivity("market");
        new Market154417().runIntent(host.app);
        assertEquals("market://details?id=com.mivorio.dev492494.app702616", shadowOf(host.app).getNextStartedActivity().getDataString());
        assertEquals("com.mivorio.dev492494.app702616", MarketLinkHelper.extractAppId("details?id=com.mivorio.dev492494.app702616"));
        assertEquals("", MarketLinkHelper.extractAppId("developer?id=Mivorio"));
    }
}
