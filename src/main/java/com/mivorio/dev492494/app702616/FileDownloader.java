/*
 * Downloads a URL to a file path on a worker thread that handles one request intent at a time, and
 * reports each step as a broadcast kept within this app's package. Cancel requests are recorded on
 * the main thread in a shared set of URLs, which the worker checks before it starts and after each
 * buffer it reads. Data goes to a ".part" file beside the target and is renamed to the target only
 * once complete, so a cancelled or failed download leaves no partial target.
 */
package com.mivorio.dev492494.app702616;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URL to a file per intent, one at a time, and reports by broadcast: DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL intent stops the download of its URL.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev492494.app702616.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev492494.app702616.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev492494.app702616.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev492494.app702616.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev492494.app702616.FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev492494.app702616.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev492494.app702616.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev492494.app702616.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * URLs asked to be cancelled, added on the main thread and removed on the worker, hence
     * synchronized. An entry stays until a download of that URL checks for it, so a cancel sent
     * while that URL is not being fetched cancels its next download.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /** Runs on the main thread, so a cancel reaches a download that is already running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action, so an intent with any action, such as a cancel, is
        // dropped here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        // A cancel that arrived before this request was handled ends it here with CANCELLED and no
        // network access.
        if (cancelled.remove(from)) {
            broadcast(BROADCAST_CANCELLED, from, to, null);
            return;
        }
        File target = new File(to);
        // An existing file counts as downloaded unless OVERWRITE is set, and then no DOWNLOADING
        // broadcast is sent.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(from, to, autoplay);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, from, to, null);
        File part = new File(to + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            // Ten seconds each for connecting and for each read; a timeout is an IOException and
            // ends in an ERROR broadcast.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any status other than 200 OK fails the download before a file is opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);
                }
                // Keeps only the media type, so "audio/mpeg; charset=x" gives "audio/mpeg"; a
                // missing header becomes the string "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null && refused.contains(type)) {
                    throw new IOException("refused content type " + type + " for " + from);
                }
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        // Cancellation is seen once per buffer of up to 8192 bytes. The stream is
                        // closed before the part file is deleted, and the finally block still
                        // disconnects before the return.
                        if (cancelled.remove(from)) {
                            out.close();
                            part.delete();
                            broadcast(BROADCAST_CANCELLED, from, to, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The rename comes after the streams are closed and the connection is released, so the
            // target appears only when complete.
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + to);
            }
            broadcastDownloaded(from, to, autoplay);
        } catch (IOException e) {
            // Any I/O failure, including a bad status, a refused type or a failed rename, removes
            // the part file and sends ERROR with the exception's message.
            part.delete();
            broadcast(BROADCAST_ERROR, from, to, e.getMessage());
        }
    }

    private void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent intent = broadcastIntent(BROADCAST_DOWNLOADED, from, to);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcast(String action, String from, String to, String errorMessage) {
        Intent intent = broadcastIntent(action, from, to);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action, String from, String to) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every report names the source URL and the target path, so receivers can tell concurrent
        // requests apart.
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        return intent;
    }
}
