package com.mivorio.dev492494.app702616;

/**
 * Told the tags read from a track; they may be null when none could be read.
 */
public interface Id3TagsListener {
    /**
     * Check tags for null before reading any of its fields.
     */
    void onTagsRead(Id3Tags tags);
}
