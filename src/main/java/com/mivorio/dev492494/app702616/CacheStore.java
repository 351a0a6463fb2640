/*
 * Defines a store of cache entries for remote tracks, keyed by URL. Setters write one field of an
 * entry, getters read the entry or one of its fields, and a listener hears status changes.
 * getFileName and createFilePath derive file names and paths from a URL.
 */
package com.mivorio.dev492494.app702616;

/**
 * Cache entries of remote tracks, keyed by their URL.
 */
public interface CacheStore {
    /** Told each status change of an entry. */
    interface Listener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    String getCacheDirectory();

    void setListener(Listener listener);

    void setProgress(String file, int progress);

    void setProgressWithStatus(String file, int progress, CacheItem.Status status);

    void setStatus(String file, CacheItem.Status status);

    void setFilePath(String file, String to);

    void setComplete(String file, boolean complete);

    CacheItem getItem(String file);

    boolean hasItem(String file);

    boolean isComplete(String file);

    CacheItem.Status getStatus(String file);

    String getFilePath(String file);

    String getFileName(String url);

    String createFilePath(String url);
}
