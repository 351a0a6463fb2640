/*
 * Copies a recorded track into the shared ringtone, notification or alarm folder, registers it in
 * the media store and makes that entry the default sound of the requested type. onHandleIntent
 * picks the folder and the flags from the type, then writes the bytes through copy() by one of two
 * storage paths chosen by API level. It ends by broadcasting one result intent, whose action is
 * switched to the error action on any failure.
 */
package com.mivorio.dev492494.app702616;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: adds it to the media store in
 * the shared folder of that kind, copies it there and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev492494.app702616.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev492494.app702616.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev492494.app702616.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev492494.app702616.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev492494.app702616.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // A null item also lands here, so a missing extra is reported as an error broadcast
            // rather than a crash.
            if (item == null || item.source.isLive()) {
                throw new IOException("only a recorded track can be a phone sound");
            }
            // Any type other than alarm or notification goes to the ringtones folder, which
            // matches the flags set below.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last path segment. A URL with no slash keeps its whole
            // text, since lastIndexOf returns -1 and substring then starts at 0.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            // From API 29 the row is inserted first and the media store creates the file, so the
            // bytes go through its stream. Below that, the file is written directly and only then
            // registered with its absolute path in DATA.
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store places the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("the media store did not take " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(item, folder, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // isDirectory is checked first, so mkdirs is only tried, and its false result only
                // fatal, when the folder is missing.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot make " + dir);
                }
                File target = new File(dir, name);
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(item, folder, out);
                }
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("the media store did not take " + target);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result.setAction(BROADCAST_ERROR);
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's package.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /** Copies the track's bytes: the asset in its folder, or the remote file. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // An asset's path is the folder joined with the URL when a non-empty folder is given,
        // otherwise the URL alone; a non-asset is opened as a remote URL. The whole file is read
        // into memory before it is written.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            out.write(NetworkUtils.readAll(in));
        }
    }
}
