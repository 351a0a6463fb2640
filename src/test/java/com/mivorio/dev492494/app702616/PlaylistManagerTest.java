/*
 * Tests two playlist managers: the Audio223263 one, which expands the radio playlist from the
 * local server, fills in each track's tags and saves it as JSON, and the Audio223261 one, which
 * loads a saved JSON file and judges it by age. Results are read from the broadcasts the managers
 * send, from their status extras and from readStatus. The current playlist is held statically on
 * each manager class. Broadcasts build up over a test, so the checks look at the last one or at
 * those sent after a count.
 */
package com.mivorio.dev492494.app702616;

import android.content.Intent;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Full action names, compared whole against the broadcast intents.
     */
    private static final String LOADED = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.ERROR";

    @Rule
    public final Host.AudioServerRule server = new Host.AudioServerRule();
    private final Host host = new Host();

    @Test
    public void radioExpandsAndSavesThenLoadsThenRefreshes() throws Exception {
        // Opening the screen expands the playlist from the server, reads the tags of the first
        // track and saves the result to the files directory.
        Audio223263 first = host.open(Audio223263.class);
        assertEquals(PlaylistStatus.SAVED, Audio223263_PlaylistManager.readStatus(first));
        File saved = new File(host.app.getFilesDir(), "Audio223263_playlist.json");
        assertTrue(saved.isFile());
        AudioItem tagged = Audio223263_PlaylistManager.getCurrentPlaylist().getItem(0);
        assertEquals("Tone 392 Hz", tagged.title);
        assertEquals("Mivorio Tones", tagged.artist);
        assertEquals("Test Tones", tagged.album);
        assertEquals("2026", tagged.year);
        assertEquals("Ambient", tagged.genre);

        // With the server down, a second screen can show the tracks only by loading the saved
        // file.
        server.stop();
        Audio223263 later = host.open(Audio223263.class);
        List<String> texts = Host.texts(later.getWindow().getDecorView());
        assertTrue("loaded from the saved file with the server down: " + texts, texts.contains("Tone 587 Hz"));

        // The refresh item is taken before clicking so its action view can be checked: set while
        // expanding, null once done.
        MenuItem refresh = shadowOf(later).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(later).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio223263_PlaylistManager.readStatus(later));
        assertNull("the spinner stops", refresh.getActionView());

        server.start();
        shadowOf(later).clickMenuItem(R.id.refresh);
        // Checked before settle: the spinner is set by the click itself, before the expand has
        // finished.
        assertNotNull("the spinner runs while expanding", refresh.getActionView());
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio223263_PlaylistManager.readStatus(later));
        assertNull(refresh.getActionView());
    }

    /**
     * A load request for list.json with a maximum age in milliseconds; 0 means no age limit.
     */
    private Intent load(long maxAge) {
        Intent load = new Intent(Audio223261_PlaylistManager.ACTION_LOAD);
        load.setClass(host.app, Audio223261_PlaylistManager.class);
        load.putExtra(Audio223261_PlaylistManager.EXTRA_FILENAME, "list.json");
        load.putExtra(Audio223261_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return load;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Writes the resource playlist through Playlist.Storage, then rewrites only the JSON timestamp
     * so the file's age can be set freely.
     */
    private void saveWithTimestamp(long timestamp) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.storageKey = "Audio223261/list";
        Playlist playlist = builder.withResources(host.app, R.array.Audio223261_track_files, R.array.Audio223261_track_titles,
                R.array.Audio223261_track_descriptions, R.array.Audio223261_track_types).build();
        new Playlist.Storage(playlist).write(host.app, "list.json");
        File file = new File(host.app.getFilesDir(), "list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadJudgesTheSavedFile() throws Exception {
        // 86,400,000 ms is 24 hours; with no file yet the answer is NOT_LOADED with NOT_FOUND.
        host.app.startService(load(86400000L));
        host.settle();
        assertEquals(NOT_LOADED, lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(Audio223261_PlaylistManager.EXTRA_STATUS));

        long now = System.currentTimeMillis();
        // 90,000,000 ms is 25 hours, an hour past the limit, so the file is STALE.
        saveWithTimestamp(now - 90000000L);
        host.app.startService(load(86400000L));
        host.settle();
        assertEquals("STALE", lastBroadcast().getStringExtra(Audio223261_PlaylistManager.EXTRA_STATUS));

        saveWithTimestamp(now + 3600000L);
        host.app.startService(load(86400000L));
        host.settle();
        assertEquals("a time in the future is stale too", "STALE", lastBroadcast().getStringExtra(Audio223261_PlaylistManager.EXTRA_STATUS));

        // Loads the file saved with the future timestamp; the three resource tracks come back.
        host.app.startService(load(0L));
        host.settle();
        assertEquals("no maximum age loads any file", LOADED, lastBroadcast().getAction());
        assertEquals(3, Audio223261_PlaylistManager.getCurrentPlaylist().size());

        // Text that is not JSON yields ERROR_LOADING.
        Files.write(new File(host.app.getFilesDir(), "list.json").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        host.app.startService(load(0L));
        host.settle();
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(Audio223261_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelStopsLaterLoads() throws Exception {
        saveWithTimestamp(System.currentTimeMillis());
        Intent cancel = new Intent(Audio223261_PlaylistManager.ACTION_CANCEL);
        cancel.setClass(host.app, Audio223261_PlaylistManager.class);
        // The cancel is queued before the load and settle delivers queued intents one after
        // another, so the load reports an ERROR broadcast with CANCELLED_LOADING.
        host.app.startService(cancel);
        host.app.startService(load(0L));
        host.settle();
        assertEquals(ERROR, lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(Audio223261_PlaylistManager.EXTRA_STATUS));

        Playlist.Storage storage = new Playlist.Storage();
        // A Storage already marked CANCELLED still reports cancelled after a read.
        storage.state = Playlist.Storage.State.CANCELLED;
        storage.read(host.app, "list.json");
        assertTrue(storage.isCancelled());

        Audio223263_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        // Counts the broadcasts first so that only those caused by the cancel and expand below are
        // examined.
        int sent = shadowOf(host.app).getBroadcastIntents().size();
        host.app.startService(new Intent(Audio223263_PlaylistManager.ACTION_CANCEL).setClass(host.app, Audio223263_PlaylistManager.class));
        host.app.startService(new Intent(Audio223263_PlaylistManager.ACTION_EXPAND).setClass(host.app, Audio223263_PlaylistManager.class));
        host.settle();
        List<Intent> reports = shadowOf(host.app).getBroadcastIntents().subList(sent, shadowOf(host.app).getBroadcastIntents().size());
        assertEquals("one report for a cancelled expand", 1, reports.size());
        assertEquals("CANCELLED_EXPANDING", reports.get(0).getStringExtra(Audio223263_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio223263_PlaylistManager.readStatus(host.app));
    }
}
