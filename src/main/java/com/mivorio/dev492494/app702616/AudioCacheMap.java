/*
 * Holds cache entries keyed by string, creating an entry the first time any setter touches its
 * key. Getters never create entries; an unknown key reads as the shared empty CacheItem. Only
 * status changes reach the listener. Both the parcel form and the stored form are the same JSON,
 * so the listener is not carried across.
 */
package com.mivorio.dev492494.app702616;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries in memory, with their files under the app's cache folder. It travels between
 * services as a Parcelable and is stored as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * A stateless instance, used where only getCacheDirectory is needed.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so toJson writes entries in the order their keys were first
     * touched.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not written to the parcel or the JSON, so a rebuilt map has no listener until setListener is
     * called.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    private CacheItem itemFor(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = new CacheItem();
            items.put(file, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        // Needs MivorioApplication.appContext to be set. The result is <cache dir>/audio; this
        // call does not create the folder.
        return new File(MivorioApplication.appContext.getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String file, int progress) {
        itemFor(file).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String file, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a listener notified by setStatus already sees
        // the new progress.
        setProgress(file, progress);
        setStatus(file, status);
    }

    @Override
    public void setStatus(String file, CacheItem.Status status) {
        itemFor(file).status = status;
        // The status is stored before the callback, so reading the entry inside onStatusChanged
        // gives the new value.
        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    }

    @Override
    public void setFilePath(String file, String to) {
        itemFor(file).filePath = to;
    }

    @Override
    public void setComplete(String file, boolean complete) {
        itemFor(file).complete = complete;
    }

    @Override
    public CacheItem getItem(String file) {
        CacheItem item = items.get(file);
        // The fallback is one shared object with status NONE, complete false, progress 0 and
        // filePath "". Writing to it would change what every unknown key returns.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String file) {
        // True for any key a setter has touched, even if only its progress was set.
        return items.containsKey(file);
    }

    @Override
    public boolean isComplete(String file) {
        return getItem(file).complete;
    }

    @Override
    public CacheItem.Status getStatus(String file) {
        return getItem(file).status;
    }

    @Override
    public String getFilePath(String file) {
        return getItem(file).filePath;
    }

    /** The last part of the URL's path, with only safe characters. */
    @Override
    public String getFileName(String url) {
        // Example: "x/My Song.mp3" gives "My_Song.mp3". With no slash, lastIndexOf returns -1 and
        // the whole string is used.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL ending in '/' leaves an empty name.
        return name.length() > 0 ? name : "track";
    }

    /** A path in the cache folder that tells URLs with the same file name apart. */
    @Override
    public String createFilePath(String url) {
        // The prefix is String.hashCode in unsigned hex. Two URLs that both end in "/song.mp3" get
        // different paths unless their hash codes match.
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_" + getFileName(url)).getPath();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The status is stored by enum name, and fromJson reads it back with valueOf. Renaming
            // a Status constant makes older stored data fail to load.
            json.put(entry.getKey(), new JSONObject().put("complete", item.complete).put("status", item.status.name())
                    .put("progress", item.progress).put("filePath", item.filePath));
        }
        return json;
    }

    /**
     * A missing field throws JSONException, and an unknown status name throws
     * IllegalArgumentException; AudioCacheLoader catches both.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.itemFor(key);
            item.complete = value.getBoolean("complete");
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            item.progress = value.getInt("progress");
            item.filePath = value.getString("filePath");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map is one string, so createFromParcel must read exactly one string back.
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            // writeToParcel cannot throw checked exceptions, so JSONException is wrapped.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
