package com.mivorio.dev492494.app702616;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The title, artist, album, year and genre of an MP3 file, from its ID3v2 tag (versions 2.2 to
 * 2.4) or, failing that, its ID3v1 tag.
 */
public class Id3Tags {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    /** Fetches the file over HTTP and reads its tags. */
    public static Id3Tags read(String url) throws IOException {
        return parse(NetworkUtils.get(new URL(url)));
    }

    static Id3Tags parse(byte[] data) throws IOException {
        Id3Tags tags = new Id3Tags();
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            tags.readV2(data);
        } else if (data.length >= 128 && data[data.length - 128] == 'T' && data[data.length - 127] == 'A'
                && data[data.length - 126] == 'G') {
            int start = data.length - 128;
            tags.title = latin1(data, start + 3, 30);
            tags.artist = latin1(data, start + 33, 30);
            tags.album = latin1(data, start + 63, 30);
            tags.year = latin1(data, start + 93, 4);
        } else {
            throw new IOException("no ID3 tag");
        }
        return tags;
    }

    private void readV2(byte[] data) {
        int version = data[3];
        int end = Math.min(data.length, 10 + syncsafe(data, 6));
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        for (int pos = 10; pos + headerLength <= end; ) {
            String id = new String(data, pos, idLength, StandardCharsets.ISO_8859_1);
            int size = version == 2 ? (data[pos + 3] & 0xff) << 16 | (data[pos + 4] & 0xff) << 8 | (data[pos + 5] & 0xff)
                    : version == 4 ? syncsafe(data, pos + 4) : bigEndian(data, pos + 4);
            if (id.charAt(0) == 0 || size <= 0 || pos + headerLength + size > end) {
                break;
            }
            String text = text(data, pos + headerLength, size);
            switch (id) {
                case "TIT2": case "TT2": title = text; break;
                case "TPE1": case "TP1": artist = text; break;
                case "TALB": case "TAL": album = text; break;
                case "TYER": case "TDRC": case "TYE": year = text; break;
                case "TCON": case "TCO": genre = text; break;
                default: break;
            }
            pos += headerLength + size;
        }
    }

    private static int syncsafe(byte[] data, int pos) {
        return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7 | (data[pos + 3] & 0x7f);
    }

    private static int bigEndian(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
    }

    /** A text frame: an encoding byte, then the text. */
    private static String text(byte[] data, int pos, int size) {
        Charset[] charsets = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };
        int encoding = data[pos];
        Charset charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : StandardCharsets.ISO_8859_1;
        return new String(data, pos + 1, size - 1, charset).replace("\u0000", "").trim();
    }

    private static String latin1(byte[] data, int pos, int length) {
        return new String(data, pos, length, StandardCharsets.ISO_8859_1).replace("\u0000", "").trim();
    }
}
