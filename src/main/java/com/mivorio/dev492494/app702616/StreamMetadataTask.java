package com.mivorio.dev492494.app702616;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote file's metadata from its response headers (icy-name, icy-br) or its ID3 title,
 * and reports to the listener on the main thread. The subclasses read other inputs.
 */
public class StreamMetadataTask<P> extends TrackInfoTask<P> {
    private final AudioListener listener;

    public StreamMetadataTask(AudioListener listener) {
        this.listener = listener;
    }

    @Override
    TrackMetadata load(P input) throws IOException {
        // Both timeouts are 10 seconds, so a silent server fails the load instead of holding the
        // task.
        HttpURLConnection connection = (HttpURLConnection) new URL((String) input).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any answer other than 200 fails the load with its code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String icyName = connection.getHeaderField("icy-name");
            // A stream server's icy-name header wins. The body is then never read, and a missing
            // icy-br reads as 0.
            if (icyName != null) {
                TrackMetadata metadata = new TrackMetadata(icyName);
                metadata.online = 1;
                metadata.bitrate = connection.getHeaderFieldInt("icy-br", 0);
                return metadata;
            }
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                TrackMetadata metadata = fromTags(in);
                // This compares by identity with the shared empty value, which must keep online at
                // 0.
                if (metadata != TrackMetadata.empty()) {
                    // The server answered, so its file is online.
                    metadata.online = 1;
                }
                return metadata;
            }
        } finally {
            // This runs on every path, including the early return and the throws.
            connection.disconnect();
        }
    }

    /** The ID3 title as the track's name, or empty metadata when the file has no tag. */
    static TrackMetadata fromTags(InputStream in) throws IOException {
        // Read errors and a missing tag both yield empty metadata rather than failing the load.
        try {
            String title = Id3Tags.parse(NetworkUtils.readAll(in)).title;
            return title.length() > 0 ? new TrackMetadata(title) : TrackMetadata.empty();
        } catch (IOException noTag) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // doInBackground set status. Anything other than LOAD_OK is reported as a failure.
        if (status == AudioListener.Status.LOAD_OK) {
            listener.onStreamLoaded(this);
        } else {
            listener.onStreamLoadFailed(this);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onStreamNotStarted(listener);
    }
}
