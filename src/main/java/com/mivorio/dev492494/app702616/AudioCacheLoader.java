/*
 * Loads a saved cache map for the file named in the FILENAME extra and reports the result by
 * broadcast. The file is copied into memory in 8 KB chunks, decoded as UTF-8 and parsed as JSON
 * into an AudioCacheMap. The result goes out as LOADED with the map, or as ERROR without it.
 * Either way the broadcast stays inside the app's package and carries the file name, so a receiver
 * can tell which load finished.
 */
package com.mivorio.dev492494.app702616;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from a file in the app's private files and broadcasts LOADED with it, or
 * ERROR. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev492494.app702616.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev492494.app702616.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The broadcast starts as LOADED and only its action changes on failure, so the category,
        // package and file name below are added in both cases.
        Intent broadcast = new Intent(BROADCAST_LOADED);
        try {
            AudioCacheMap cache;
            try (InputStream in = openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream; otherwise n is how many bytes of the buffer
                // were filled, and only those are copied.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                cache = AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught in this inner
                // block; otherwise the outer catch would turn a missing file into ERROR.
                cache = new AudioCacheMap();
            }
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            // No cache extra was put when parsing failed, so an ERROR broadcast carries only the
            // file name.
            broadcast.setAction(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
