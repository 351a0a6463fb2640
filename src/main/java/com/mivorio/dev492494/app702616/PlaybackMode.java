package com.mivorio.dev492494.app702616;

/**
 * How a remote track is played by default: streamed, or downloaded into the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
