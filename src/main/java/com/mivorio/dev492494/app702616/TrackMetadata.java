package com.mivorio.dev492494.app702616;

/**
 * What a track's source says about it: a stream server's status (online flag, listeners,
 * bitrate) and the name of what is playing.
 */
public class TrackMetadata {
    /**
     * Every caller shares this value, so its fields must never be set. Code that sets fields first
     * checks it does not hold this one.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String name;
    /**
     * The counts stay 0 unless a source sets them, and online is 1 once the source has answered.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public TrackMetadata(String name) {
        this.name = name;
    }

    /** The one shared "nothing known" value; callers compare it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getName() {
        return name;
    }
}
