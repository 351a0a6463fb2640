/*
 * Exercises the audio cache service end to end against the HTTP server that the rule runs for each
 * test. Downloads go through start intents that Host delivers, and results are checked in the
 * service's status, the cached file and the broadcasts sent. One Host, and through it one
 * AudioCacheService, serves each test, so later steps in a test see the state that earlier steps
 * left.
 */
package com.mivorio.dev492494.app702616;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String TONE = "http://localhost:47263/tone-392.mp3";
    @Rule
    public final Host.AudioServerRule server = new Host.AudioServerRule();
    private final Host host = new Host();
    /**
     * Taken from Host so that it is the same instance that receives the intents delivered by
     * settle.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Scans every broadcast sent so far in this test, so contains finds an action from any
        // earlier step, not only the last one; the package prefix is cut off to keep the asserts
        // short.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            actions.add(intent.getAction().replace("com.mivorio.dev492494.app702616.", ""));
        }
        return actions;
    }

    private void download(String url) {
        host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        // startService only queues the intent; settle hands it to onStartCommand and runs the
        // loopers until eight passes in a row find nothing to do.
        host.settle();
    }

    @Test
    public void downloadIntentEndsInACompleteCachedFile() {
        download(TONE);
        assertTrue(cache.isComplete(TONE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(TONE));
        File file = new File(cache.getFilePath(TONE));
        assertEquals(4512, file.length());
        assertTrue(file.getPath().startsWith(host.app.getCacheDir().getPath()));
        assertTrue(broadcasts().contains("AudioCache.broadcast.DOWNLOADED"));

        // A second download of a complete entry is answered with ALREADY_IN_CACHE and status READY
        // instead of a new download.
        download(TONE);
        assertEquals(CacheItem.Status.READY, cache.getStatus(TONE));
        assertTrue(broadcasts().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));

        assertTrue(cache.deleteCachedFile(TONE));
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isComplete(TONE));
        assertTrue(broadcasts().contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void refusedTypeAndCancelEndTheDownload() {
        // A page rather than an audio file: the download ends in ERROR and leaves no file behind.
        String page = "http://localhost:47263/7.html";
        download(page);
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // The status is set to DOWNLOADING by hand before the cancel; the download started
        // afterwards must still end CANCELLED with no file.
        cache.setStatus(TONE, CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(TONE);
        cache.download(TONE, false, false);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(TONE));
        assertFalse(new File(cache.getFilePath(TONE)).exists());

        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse("no download without a network", cache.download(TONE, false, false));
    }

    @Test
    public void cacheFilesAreSavedAndLoadedWhenSwitching() {
        host.open(Audio223263.class);
        Intent loaded = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                loaded = intent;
            }
        }
        // loaded stays null if no LOADED broadcast was sent, and then this line fails with a
        // NullPointerException rather than an assertion message.
        assertEquals("the screen selects its own cache", "Audio223263_cache.dat", loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));

        download(TONE);
        // Switching caches writes the current one to the app's files directory under its name, and
        // the new cache starts without the entry.
        cache.selectCache("other.dat");
        host.settle();
        assertTrue(new File(host.app.getFilesDir(), "Audio223263_cache.dat").isFile());
        assertFalse("a new cache file starts empty", cache.hasItem(TONE));

        cache.selectCache("Audio223263_cache.dat");
        host.settle();
        assertTrue("the saved cache comes back", cache.isComplete(TONE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(TONE));
    }
}
