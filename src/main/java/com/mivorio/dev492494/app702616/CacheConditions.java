package com.mivorio.dev492494.app702616;

import java.io.File;

/**
 * Whether cached files can be trusted and new ones fetched.
 */
public class CacheConditions {
    /** The cache folder exists or can be made. */
    public static boolean isStorageReady() {
        File dir = new File(AudioCacheMap.EMPTY.getCacheDirectory());
        // isDirectory comes first because mkdirs returns false for a folder that already exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** A download can start: the network is up. */
    public static boolean canDownload() {
        return NetworkUtils.isAvailable();
    }
}
