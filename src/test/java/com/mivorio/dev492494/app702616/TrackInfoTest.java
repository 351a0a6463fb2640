/*
 * Covers the track-info dialog, the status-page parser behind the live-stream details, and the
 * share texts of the audio screens. The info tests open a screen through Host, pick a context-menu
 * item by its label and read fields of the latest dialog through text(), which treats a hidden
 * view as empty. The unreachable-stream test depends on the screen remembering a failed URL in
 * lastBadHtml, and on removeDialog forcing the managed dialog to be built again. statusPageRules
 * calls UrlMetadataTask.parse directly on comma-separated pages.
 */
package com.mivorio.dev492494.app702616;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Position of the live stream in the radio screen's list.
     */
    private static final int LIVE = 3;
    @Rule
    public final Host.AudioServerRule server = new Host.AudioServerRule();
    private final Host host = new Host();

    /**
     * Text of the view with this id, or an empty string when the view is not VISIBLE, so hidden
     * and blank fields compare the same.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPage() {
        Audio223263 radio = host.open(Audio223263.class);
        host.select(radio, LIVE, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone Radio live\n\nTone Radio - A 440 Hz", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 100\nBitrate: 32 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("The live tone stream.", text(info, R.id.description_text));
    }

    @Test
    public void assetInfoShowsTitleAndDescription() {
        Audio223261 samples = host.open(Audio223261.class);
        host.select(samples, 0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("A 440 Hz", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals("One second of the concert pitch A.", text(info, R.id.description_text));
    }

    @Test
    public void unreachableStreamIsRememberedAndNotAskedAgain() throws Exception {
        Audio223263 radio = host.open(Audio223263.class);
        // With the server stopped, the status request fails: the screen records the stream URL as
        // bad and the status field stays empty.
        server.stop();
        host.select(radio, LIVE, "Track info");
        assertEquals("http://localhost:47263/stream", radio.lastBadHtml);
        assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        server.start();
        // Robolectric prepares a managed dialog only when it creates it; the platform prepares it
        // at every show.
        radio.removeDialog(2);
        host.select(radio, LIVE, "Track info");
        assertEquals("the remembered bad URL is not queried again", "", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        // Clearing the remembered URL lets the next request reach the restarted server.
        radio.lastBadHtml = null;
        radio.removeDialog(2);
        host.select(radio, LIVE, "Track info");
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void statusPageRules() throws IOException {
        // The page body is split on commas. The first six fields are current listeners, online
        // flag, peak, maximum, unique listeners and bitrate, so 3,1,9,50,7,128 maps to those in
        // order, and everything after the sixth comma is kept whole as the name, commas included.
        TrackMetadata metadata = UrlMetadataTask.parse("<html><body>3,1,9,50,7,128,Band, Song, and More</body></html>");
        assertEquals("Band, Song, and More", metadata.getName());
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(9, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(7, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // A page with no HTML tags and an empty name still parses, and its online field reads 0.
        assertEquals(0, UrlMetadataTask.parse("0,0,0,10,0,64,").online);
        // Both a page without the number list and one with non-numeric fields must fail with an
        // IOException whose message mentions 7.html.
        for (String bad : new String[] { "<html>Not Found</html>", "a,b,c,d,e,f,g" }) {
            try {
                UrlMetadataTask.parse(bad);
                throw new AssertionError("parsed a bad page: " + bad);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("7.html"));
            }
        }
    }

    /**
     * Finds the share intent by skipping application-level starts that are not ACTION_SEND, and
     * falls back to the activity's own queue when none is found. Each call consumes the intents it
     * reads.
     */
    private String shared(Activity screen) {
        Intent send = shadowOf(host.app).getNextStartedActivity();
        while (send != null && !Intent.ACTION_SEND.equals(send.getAction())) {
            send = shadowOf(host.app).getNextStartedActivity();
        }
        if (send == null) {
            send = shadowOf(screen).getNextStartedActivity();
        }
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTexts() {
        Audio223263 radio = host.open(Audio223263.class);
        host.select(radio, 0, "Share");
        assertEquals("Listening to Tone 392 Hz (Mivorio Tones, Test Tones, Ambient)", shared(radio));
        host.select(radio, LIVE, "Share");
        // For the live stream, the shared text puts the stream URL after the title in place of the
        // artist details shown for a file track.
        assertEquals("Listening to Tone Radio live http://localhost:47263/stream", shared(radio));

        // Nothing is playing on the radio screen at this point, so the menu share falls back to
        // the app title.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("nothing playing: the app's title", "Listening to Mivorio Audio", shared(radio));
        Audio223261 samples = host.open(Audio223261.class);
        ((android.support.v7.widget.RecyclerView) samples.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Clicking the third row starts E 659 Hz, which the menu share then uses.
        host.settle();
        samples.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to E 659 Hz", shared(samples));

        samples.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }
}
