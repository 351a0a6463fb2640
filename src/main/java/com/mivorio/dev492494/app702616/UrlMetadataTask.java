/*
 * Turns a stream URL into its server's status. load() fetches /7.html on the same protocol, host
 * and port, and parse() strips the markup and maps the comma-separated fields onto a
 * TrackMetadata.
 */
package com.mivorio.dev492494.app702616;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its SHOUTCAST v1 server's 7.html page, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class UrlMetadataTask extends StreamMetadataTask<String> {
    /** Told the metadata, or an error message with its code. */
    public interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onError(String errorMessage, int errorCode);
    }

    public UrlMetadataTask(AudioListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // A URL without an explicit port has port -1, which this URL constructor treats as the
        // protocol's default port.
        byte[] page = NetworkUtils.get(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        // ISO-8859-1 maps each byte to one char, so no byte in the page can make decoding fail.
        return parse(new String(page, StandardCharsets.ISO_8859_1));
    }

    static TrackMetadata parse(String page) throws IOException {
        // The limit of 7 leaves any commas inside the song title in the last field.
        // "<body>3,1,9,100,2,128,Song, Live</body>" gives fields[0] "3" and fields[6] "Song,
        // Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("not a 7.html status page");
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            throw new IOException("not a 7.html status page", e);
        }
    }
}
