/*
 * Runs a subclass's load() on the background thread and records the outcome in status and
 * metaData. Both are volatile so the main thread reads the latest values in onPostExecute. A
 * failure keeps the previous metadata, which starts as the shared empty value.
 */
package com.mivorio.dev492494.app702616;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata from its input in the background.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    public volatile AudioListener.Status status = AudioListener.Status.LOAD_FAILED;
    private volatile TrackMetadata metaData = TrackMetadata.empty();

    abstract TrackMetadata load(P input) throws IOException;

    public TrackMetadata getMetaData() {
        return metaData;
    }

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... inputs) {
        // Only the first input is used; calling with no input throws inside the try and ends as
        // LOAD_FAILED.
        try {
            metaData = load(inputs[0]);
            status = AudioListener.Status.LOAD_OK;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = AudioListener.Status.LOAD_FAILED;
        }
        return metaData;
    }
}
