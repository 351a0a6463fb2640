/*
 * Walks from the home screen into each audio screen and checks the texts those screens show.
 * openFrom clicks a row of the home list, takes the intent that the click started from the
 * application shadow, and builds that activity from the same intent so its extras reach it. The
 * test checks that the home entries appear in this exact order, that the samples and radio screens
 * list their track titles, and that Up from the samples screen starts HomeActivity.
 */
package com.mivorio.dev492494.app702616;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Host.AudioServerRule server = new Host.AudioServerRule();
    private final Host host = new Host();

    /**
     * Robolectric records started activities instead of launching them, so the next screen is
     * built here from the recorded intent; the row position doubles as the item id.
     */
    private Activity openFrom(Activity home, int position) throws Exception {
        ListView list = (ListView) home.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent next = shadowOf(host.app).getNextStartedActivity();
        // The class named in the intent is loaded at run time; asSubclass fails when it is not an
        // Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        host.settle();
        return screen;
    }

    @Test
    public void homeListsEntriesAndAudioScreensListTracks() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Host.texts returns the texts in view order, so both the entries and their order are
        // fixed here.
        assertEquals(Arrays.asList("Mivorio Audio", "Tone Samples", "Tone Radio", "Preferences", "Rate this app", "More apps"),
                Host.texts(home.getWindow().getDecorView()));

        // Position 0 opens the samples screen and position 1 the radio screen, as the titles
        // checked on each show.
        Activity samplesScreen = openFrom(home, 0);
        List<String> samples = Host.texts(samplesScreen.getWindow().getDecorView());
        assertTrue(samples.toString(), samples.containsAll(Arrays.asList("Tone Samples", "A 440 Hz", "C 523 Hz", "E 659 Hz")));
        samplesScreen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("Up leads home", HomeActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        List<String> radio = Host.texts(openFrom(home, 1).getWindow().getDecorView());
        assertTrue(radio.toString(), radio.containsAll(Arrays.asList("Tone Radio", "Tone 392 Hz", "Tone 494 Hz", "Tone 587 Hz", "Tone Radio live")));
    }
}
