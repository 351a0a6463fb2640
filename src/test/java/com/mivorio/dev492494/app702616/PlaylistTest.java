package com.mivorio.dev492494.app702616;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Playlist samples() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.storageKey = "Audio223261/samples";
        return builder.withResources(RuntimeEnvironment.getApplication(), R.array.Audio223261_track_files,
                R.array.Audio223261_track_titles, R.array.Audio223261_track_descriptions, R.array.Audio223261_track_types).build();
    }

    @Test
    public void nextAndPreviousAtTheListEnds() {
        Playlist playlist = samples();
        assertEquals("Audio223261", playlist.folderPath);
        assertTrue("with no current track, next starts at the first", playlist.advance(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.Trigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.Trigger.AUTOMATIC));
        assertEquals("a track's end repeats it", 2, playlist.getCurrentIndex());
        assertFalse("the user still moves on, up to the end", playlist.advance(Playlist.Trigger.MANUAL));
    }

    @Test
    public void shuffledCopiesPlayInTheSameOrder() {
        Playlist playlist = samples();
        Playlist copy = samples();
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.matches(copy));
        playlist.shuffle();
        copy.shuffle();
        assertTrue(playlist.isSameOrder(copy));
        boolean[] seen = new boolean[3];
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.Trigger.MANUAL);
            seen[playlist.getCurrentIndex()] = true;
        }
        assertTrue("every track plays once", seen[0] && seen[1] && seen[2]);
        assertFalse(playlist.isSameAs(null));
    }

    @Test
    public void onlyRemoteFilesNeedExpanding() {
        assertFalse(Playlist.isFromResources(RuntimeEnvironment.getApplication(), R.array.Audio223261_track_types, R.array.Audio223261_track_files));
        assertTrue(Playlist.isFromResources(RuntimeEnvironment.getApplication(), R.array.Audio223263_track_types, R.array.Audio223263_track_files));
    }

    private static byte[] frame(String id, String text, int version) {
        byte[] body = ("\u0000" + text).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, id.length());
        if (version == 2) {
            out.write(new byte[] { 0, 0, (byte) body.length }, 0, 3);
        } else {
            out.write(new byte[] { 0, 0, 0, (byte) body.length, 0, 0 }, 0, 6);
        }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Test
    public void id3TagsOfEachVersion() throws IOException {
        Id3Tags v23 = Id3Tags.parse(Files.readAllBytes(new File("stubs/server/files/tone-494.mp3").toPath()));
        assertEquals("Tone 494 Hz", v23.title);
        assertEquals("Mivorio Tones", v23.artist);
        assertEquals("2026", v23.year);

        ByteArrayOutputStream v22 = new ByteArrayOutputStream();
        byte[] frames = concat(frame("TT2", "Old Title", 2), frame("TP1", "Old Artist", 2));
        v22.write(new byte[] { 'I', 'D', '3', 2, 0, 0, 0, 0, 0, (byte) frames.length }, 0, 10);
        v22.write(frames, 0, frames.length);
        Id3Tags tags = Id3Tags.parse(v22.toByteArray());
        assertEquals("Old Title", tags.title);
        assertEquals("Old Artist", tags.artist);

        byte[] v1 = new byte[300];
        byte[] tag = "TAGSong".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tag, 0, v1, 172, tag.length);
        System.arraycopy("Band".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 172 + 33, 4);
        System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 172 + 93, 4);
        Id3Tags old = Id3Tags.parse(v1);
        assertEquals("Song", old.title);
        assertEquals("Band", old.artist);
        assertEquals("1999", old.year);

        try {
            Id3Tags.parse(new byte[200]);
            throw new AssertionError("a file without tags must not parse");
        } catch (IOException expected) {
            assertNotEquals("", expected.getMessage());
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
