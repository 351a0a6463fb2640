package com.mivorio.dev492494.app702616;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled track's ID3 title through its asset file descriptor.
 */
public class AssetMetadataTask extends StreamMetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(AudioListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata load(AssetFileDescriptor descriptor) throws IOException {
        // The stream is closed whether fromTags returns or throws.
        try (InputStream in = descriptor.createInputStream()) {
            return fromTags(in);
        }
    }
}
