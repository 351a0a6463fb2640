/*
 * Holds a screen's tracks, a permutation of track indices that sets the play order, and the
 * current track index, and steps through them under the shuffle and repeat modes. Builder makes
 * playlists from string resources, from a Storage that read a saved JSON file, or from an Expander
 * that fills in ID3 tags for remote tracks. Storage also writes a playlist back to a private file.
 * Shuffled orders come from one seed shared by every playlist until resetShuffle picks another.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the play order over them and the current track.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum Trigger { MANUAL, AUTOMATIC }

    /** Every playlist shuffled with the same seed gets the same order for the same tracks. */
    private static long shuffleSeed = new Random().nextLong();

    public String id;
    public String name;
    public String author;
    public String copyright;
    public String description;
    public String imageUrl;
    public String link;
    public String folderPath;
    public String ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playbackState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * order[position] is the item index played at that position; it holds each index once and
     * starts as 0, 1, 2 and so on.
     */
    private int[] order;
    /**
     * -1 means there is no current track; any other value is a valid item index.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Starts a new shuffle order for the playlists shuffled from now on. */
    public static void resetShuffle() {
        // Playlists that were already shuffled keep their order; only later shuffle calls use the
        // new seed.
        shuffleSeed = new Random().nextLong();
    }

    /** A playlist needs expanding when one of its tracks is a remote file. */
    public static boolean isFromResources(Context context, int typesArray, int filesArray) {
        // True only when the files array is not empty and some type entry names the url source,
        // that is, when at least one track is remote.
        String[] types = context.getResources().getStringArray(typesArray);
        return context.getResources().getStringArray(filesArray).length > 0
                && Arrays.asList(types).contains(AudioItem.Source.url.name());
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        // Ids are compared as strings, so two null ids match. Tracks are then compared pairwise in
        // item order, not in play order.
        if (other == null || other.size() != size() || !String.valueOf(id).equals(String.valueOf(other.id))) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameOrder(Playlist other) {
        // Compares the play orders only, not the tracks.
        return other != null && Arrays.equals(order, other.order);
    }

    public boolean matches(Object other) {
        // Identity only: a playlist matches no other object, even one with the same tracks.
        return this == other;
    }

    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // A fresh Random on the shared seed gives the same permutation for the same track count,
        // so two five-track playlists get the same order. The current index stays on the same
        // track; only its position in the order changes.
        Collections.shuffle(shuffled, new Random(shuffleSeed));
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Values that are out of range and not -1 are ignored, and the current index stays as it
        // was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first exact url match wins; -1 means none.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isPlayable(int index) {
        // A track with an empty url counts as not playable.
        return isValidIndex(index) && items.get(index).url.length() > 0;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    private int positionOf(int index) {
        // Linear scan of the order; it returns -1 only for an index that is not in it, which a
        // valid index never is.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At a track's end with ONE_TRACK the track stays;
     * past the last track only ALL_TRACKS starts over. Returns false when there is nowhere to go.
     */
    public boolean advance(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, both directions start at the first position of the order,
        // whatever the repeat mode.
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        // Only the end of a track repeats it; a manual skip moves on even with ONE_TRACK.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: with order [2,0,1] and current 0 at position 1, the next track is order[2] = 1.
        // From track 1, position 3 runs off the end: ALL_TRACKS goes back to track 2, and any
        // other mode returns false with the current track unchanged.
        int position = positionOf(currentIndex) + 1;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the track before; before the first only ALL_TRACKS goes round to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        // With order [2,0,1] and current 2 at position 0, the step reaches -1, so ALL_TRACKS wraps
        // to order[2] = 1; otherwise it returns false and nothing changes.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.length - 1;
        }
        currentIndex = order[position];
        return true;
    }

    public static class Builder {
        public String storageKey;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        String name;
        String author;
        String copyright;
        String description;
        String imageUrl;
        String link;
        /** Set when the tracks' server could not be reached: the builder then builds nothing. */
        boolean unreachable;
        final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // Public builders start with the app's title as their name; the private constructor
            // leaves every field null for Storage and Expander to fill.
            name = AppResources.getAppTitle(context, AppResources.getAppId(context));
        }

        private Builder() {
        }

        /** Adds a track for each entry of the four parallel string arrays. */
        public Builder withResources(Context context, int filesArray, int titlesArray, int descriptionsArray, int typesArray) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArray);
            String[] titles = res.getStringArray(titlesArray);
            String[] descriptions = res.getStringArray(descriptionsArray);
            String[] types = res.getStringArray(typesArray);
            // The files array sets the count, and the other three arrays must be at least as long.
            // Each type must name an AudioItem.Source constant, or valueOf throws
            // IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Source.valueOf(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        public Playlist build() {
            // Expander sets this when the server is unreachable, and the caller then gets null
            // instead of a playlist.
            if (unreachable) {
                return null;
            }
            // Copies the item list, so adding to the builder later does not change a playlist it
            // already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = storageKey;
            // The folder is the key's part before the first slash, so "music/rock/1" gives
            // "music"; a null key, or one with no slash, gives "".
            playlist.folderPath = storageKey != null && storageKey.contains("/")
                    ? storageKey.substring(0, storageKey.indexOf('/')) : "";
            playlist.name = name;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.expandMode = expandMode;
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE changes the order at build time; a sequential playlist keeps its
            // starting order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist to, or reads one from, a JSON file in the app's private files, with the
     * time it was written.
     */
    public static class Storage {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can cancel a running read or write by setting
         * CANCELLED.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void setState(State newState) {
            // CANCELLED is final: once it is set, read and write cannot replace it with RUNNING,
            // DONE or FAILED.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public void read(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The loop also stops once cancellation is seen, after the current chunk.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
            // A cancelled read returns without an exception and leaves json and timestamp as they
            // were.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // The file must hold a timestamp; without one the read fails as a bad playlist
                // file.
                timestamp = json.getLong("timestamp");
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException("bad playlist file " + filename, e);
            }
        }

        /**
         * Needs an earlier read that reached DONE, because it builds from the parsed json.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Builder builder = new Builder();
                // org.json drops keys that are put with a null value, so fields written as null
                // come back absent and read as null through these fallbacks.
                builder.storageKey = json.optString("id", null);
                builder.name = json.optString("name", null);
                builder.author = json.optString("author", null);
                builder.copyright = json.optString("copyright", null);
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.link = json.optString("link", null);
                builder.ownerClassName = json.optString("ownerClassName", null);
                builder.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Each track needs all eight keys; a missing key or an unknown source name
                    // rejects the whole file as bad playlist data.
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")),
                            track.getString("url"), track.getString("title"), track.getString("description"));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    item.genre = track.getString("genre");
                    builder.items.add(item);
                }
                // Shuffle and repeat modes are not stored, so the builder's defaults give a
                // sequential playlist with repeat off.
                Playlist result = builder.build();
                // A stored index outside the tracks is ignored, which leaves no current track.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist data", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                JSONObject out = new JSONObject();
                // The timestamp is taken while the JSON is built, before the file is written.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("author", playlist.author);
                out.put("copyright", playlist.copyright);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("link", playlist.link);
                out.put("ownerClassName", playlist.ownerClassName);
                if (playlist.expandMode != null) {
                    out.put("expandMode", playlist.expandMode.name());
                }
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("source", item.source.name()).put("url", item.url)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("genre", item.genre));
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(State.DONE);
            } catch (JSONException e) {
                // Both JSON and file errors set the state to FAILED, unless it was cancelled, and
                // reach the caller as IOException.
                setState(State.FAILED);
                throw new IOException("cannot write playlist " + filename, e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the four resource arrays, reading each remote file's ID3 tags for its
     * title, artist, album, year and genre. A track whose tags can't be read keeps its resource
     * title; when the server can't be reached at all, the result builds no playlist.
     */
    public static class Expander {
        public String author;
        public String copyright;
        public String description;
        public String imageUrl;
        public String link;
        private final String id;
        private final String name;
        /**
         * Uses Storage's states; volatile, so a cancel from another thread is seen by the loop in
         * expand.
         */
        private volatile Storage.State state = Storage.State.PENDING;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == Storage.State.PENDING;
        }

        public boolean isRunning() {
            return state == Storage.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == Storage.State.CANCELLED;
        }

        public void cancel() {
            state = Storage.State.CANCELLED;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before expand starts keeps CANCELLED, so the loop below adds no tracks and
            // an empty builder comes back.
            if (!isCancelled()) {
                state = Storage.State.RUNNING;
            }
            Builder builder = new Builder();
            builder.storageKey = id;
            builder.name = name;
            builder.author = author;
            builder.copyright = copyright;
            builder.description = description;
            builder.imageUrl = imageUrl;
            builder.link = link;
            builder.expandMode = ExpandMode.AUTOMATIC;
            // Each url track costs a blocking HTTP fetch of the whole file for its tags, so this
            // belongs off the main thread. Cancellation is checked before each track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(AudioItem.Source.valueOf(types[i]), files[i], titles[i], descriptions[i]);
                if (item.source == AudioItem.Source.url) {
                    try {
                        Id3Tags tags = Id3Tags.read(item.url);
                        // The resource title stays when the tag has no title, while artist, album,
                        // year and genre take the tag's values even when they are empty.
                        if (tags.title.length() > 0) {
                            item.title = tags.title;
                        }
                        item.artist = tags.artist;
                        item.album = tags.album;
                        item.year = tags.year;
                        item.genre = tags.genre;
                    } catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
                        // Failing to connect, to resolve the host or to get an answer in time
                        // stops the expansion and makes build return null.
                        builder.unreachable = true;
                        break;
                    } catch (IOException e) {
                        // Other errors, such as a file without ID3 tags or a status other than
                        // 200, keep the track with its resource fields.
                        e.printStackTrace();
                    }
                }
                builder.items.add(item);
            }
            // A cancelled expansion keeps CANCELLED and still returns the tracks gathered so far.
            if (!isCancelled()) {
                state = Storage.State.DONE;
            }
            return builder;
        }
    }
}
