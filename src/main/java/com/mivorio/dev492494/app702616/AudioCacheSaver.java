/*
 * Writes a cache map, passed as a Parcelable extra, to the private file named by the FILENAME
 * extra. The map's JSON text is written as UTF-8 and MODE_PRIVATE replaces any earlier content.
 * Afterwards SAVED or ERROR is broadcast within the app's package, with the file name.
 */
package com.mivorio.dev492494.app702616;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a cache map to a file in the app's private files and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev492494.app702616.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev492494.app702616.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A missing extra gives null here; the NullPointerException from toJson is a
        // RuntimeException, so it also ends as ERROR.
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Stays SAVED unless the catch below replaces it.
        String result = BROADCAST_SAVED;
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
