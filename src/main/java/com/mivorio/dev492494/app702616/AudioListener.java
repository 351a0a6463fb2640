package com.mivorio.dev492494.app702616;

/**
 * Told how a track metadata task ended.
 */
public interface AudioListener {
    enum Status { LOAD_OK, LOAD_FAILED }

    /** The source could not be reached or read. */
    void onStreamLoadFailed(StreamMetadataTask task);

    /** The task was cancelled before it reported. */
    void onStreamNotStarted(AudioListener listener);

    /** The source was read; the task's metadata holds what it said. */
    void onStreamLoaded(StreamMetadataTask task);
}
