package com.mivorio.dev492494.app702616;

/**
 * One cached track: where its file is, whether the file is complete, how far it was played and
 * what is happening to it.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One instance is shared by every caller of empty(), so a change to its public fields is seen
     * by all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean complete;
    public Status status = Status.NONE;
    public int progress;
    public String filePath = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
