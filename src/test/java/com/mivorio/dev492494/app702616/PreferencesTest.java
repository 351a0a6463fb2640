/*
 * Drives the preferences screen and the store-link actions under Robolectric, checking only what
 * can be observed: stored values, shown texts, started intents and toasts. The first test finds
 * the play-mode row by its visible label, clicks the row, picks an option through Host, then reads
 * the setting back through the static getter and looks for the new summary text. The second test
 * adds link handlers one scheme at a time, so each fallback of the store link is reached in turn:
 * no handler, then an https handler, then a market handler.
 */
package com.mivorio.dev492494.app702616;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Host host = new Host();

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * when nothing in the tree matches.
     */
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
        // STREAM is the value read before any choice is made, so it is the default the screen
        // starts from.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        ((View) findText(root, "Default play mode").getParent()).performClick();
        host.choose("Download first");
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        // The search covers the whole window, so any TextView showing the chosen label satisfies
        // this check.
        assertTrue("the summary follows the choice", findText(root, "Download first") != null);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue("Up closes the screen", screen.isFinishing());
    }

    @Test
    public void storeLinksOpenTheStoreElseTheBrowserElseSaySo() {
        // With no activity able to handle any link, no activity is started and a toast reports the
        // failure instead.
        new Market154417().runIntent(host.app);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals("Unable to open the store page.", ShadowToast.getTextOfLatestToast());

        // With only an https handler registered, the developer link falls back to the web store
        // address.
        host.addLinkHandler("https");
        new Market154418().runIntent(host.app);
        assertEquals("https://play.google.com/store/apps/developer?id=Mivorio", shadowOf(host.app).getNextStartedActivity().getDataString());

        // Once a market handler exists, the app page opens through the market scheme rather than
        // the web address.
        host.addLinkHandler("market");
        new Market154417().runIntent(host.app);
        assertEquals("market://details?id=com.mivorio.dev492494.app702616", shadowOf(host.app).getNextStartedActivity().getDataString());
        // extractAppId yields the id only for a details link; a developer link gives an empty
        // string.
        assertEquals("com.mivorio.dev492494.app702616", MarketLinkHelper.extractAppId("details?id=com.mivorio.dev492494.app702616"));
        assertEquals("", MarketLinkHelper.extractAppId("developer?id=Mivorio"));
    }
}
