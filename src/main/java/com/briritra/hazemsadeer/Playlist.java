/*
 * Holds a screen's tracks in items, a play order of item indexes, and currentIndex, which is an
 * item index rather than an order position (-1 when empty). advance and previous move currentIndex
 * through the order, which they read only in SHUFFLE mode. PlaylistBuilder collects tracks from
 * resource arrays or, on a worker thread, from podcast feeds, and build copies them into a
 * Playlist. PlaylistFile writes and reads a Playlist as one JSON object and coordinates
 * cancellation through a volatile state.
 */
package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the play cursor and the shuffle and repeat modes. The track types
 * are described on {@link AudioItem.MediaType}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** OFF stops after the last track, ONE_TRACK replays the current track, ALL_TRACKS wraps around. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next/previous; AUTOMATIC is the step at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** The playlist's key, e.g. "Audio592464/playlist_1032004_845013_592464". */
    public String id;
    /** The asset folder of the playlist's "asset" tracks; it is the playlist id. */
    public String folder;
    public String title;
    /** Class name of the screen that owns the playlist; the playback notification opens it. */
    public String ownerClass;
    public PlaylistLoadMode loadMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stored and restored by PlaylistFile; nothing else in this class reads it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** An expanded playlist's podcast: its feed URL and what the feed says of itself. */
    public String url;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String language;

    /**
     * Package-private so PlaylistFile can read it; the constructor keeps the list it is given, and
     * build passes in a fresh copy.
     */
    final List<AudioItem> items;
    /** The play order: item indexes, in the order shuffle mode plays them. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * An item index, -1 only for an empty playlist; setCurrentIndex and the movers keep it within
     * items.
     */
    private int currentIndex;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.title = title;
        this.items = items;
        // The order starts as the identity, 0..n-1, and only becomes random through shuffle.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the track types name a podcast feed with a file entry: such a playlist is
     * expanded by its playlist manager instead of being built from the arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // The loop runs only to the shorter array, so a PODCAST type without a matching files
        // entry, or with an empty one, does not make the playlist expandable.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.MediaType.fromTypeName(types[i]) == AudioItem.MediaType.PODCAST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared. The comparisons read only the playlists' own fields, so there is nothing to prepare. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Always false for an empty playlist, which is how the -1 cursor is rejected by getItem and
     * isCurrentItem.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the cursor keeps its value; PlaylistFile.load
        // relies on this for a saved index that no longer fits.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentItem(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Matches through AudioItem's equals, unlike hasSameItems, which uses matches.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        // A null uri matches nothing; with duplicate uris the first one wins.
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id (another instance, e.g. a reloaded one, still counts). */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameItems(Playlist other) {
        // The order lists are compared as well, so the same tracks under different shuffles count
        // as different; the items are then matched pairwise by position.
        if (other == null || other.items.size() != items.size() || !other.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track of the play order (shuffled in SHUFFLE mode). At the end of a track
     * (AUTOMATIC) ONE_TRACK stays on the track. Past the last track it wraps to the first with
     * ALL_TRACKS or on a user's next; otherwise it stays and returns false.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Position and item differ only in SHUFFLE mode; e.g. order [2, 0, 1] with current item 0
        // gives position 1, so the next position is 2 and the next item is 1.
        int position = playPosition() + 1;
        if (position >= order.size()) {
            // E.g. with three items, position 3 is past the end: AUTOMATIC with OFF returns false
            // and keeps the cursor, while MANUAL or ALL_TRACKS wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && mode != AdvanceMode.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrderItem(position);
        return true;
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Unlike advance, the wrap to the last position ignores repeatMode.
        int position = playPosition() - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = playOrderItem(position);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // currentIndex itself is untouched, and the reorder happens even in SEQUENTIAL mode, where
        // playOrderItem never reads the order.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The item index at this position of the play order. */
    private int playOrderItem(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** The current item's position in the play order. */
    private int playPosition() {
        // In SHUFFLE mode finding the position scans the order list, so it takes time linear in
        // the number of tracks.
        return Math.max(shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex, 0);
    }

    /**
     * Builds a playlist. A screen uses {@link #PlaylistBuilder(Context)}, sets the fields and adds
     * its four string arrays with {@link #addTracks(Context, int, int, int, int)}.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String ownerClass;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Taken from the podcast feed by {@link #addTracks(String[], String[], String[], String[])}. */
        public String url;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String language;

        /**
         * build copies this list, so tracks added after build do not change a built playlist.
         */
        final List<AudioItem> items = new ArrayList<>();

        /** PENDING until addTracks starts, RUNNING while it fetches, then DONE. */
        private enum BuildState { PENDING, RUNNING, DONE }

        /**
         * Volatile fields: the array form of addTracks runs on a worker thread while isPending,
         * isRunning, isCancelled and cancel are used from others.
         */
        private volatile BuildState buildState = BuildState.PENDING;
        private volatile boolean cancelled;
        /** A feed could not be read: build() then gives null. */
        private volatile boolean failed;
        /**
         * The feed being fetched right now, published so cancel on another thread can reach it;
         * null outside a fetch.
         */
        private volatile PodcastFeed feed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of a screen's four parallel string arrays (files, titles, descriptions,
         * types). Podcast feeds are left out: a playlist holding one is expandable and is built
         * by its playlist manager.
         */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Reads the resources on the calling thread and leaves buildState alone, so isPending
            // stays true afterwards.
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // files drives the loop; a shorter titles, descriptions or types array gives null for
            // the missing entries.
            for (int i = 0; i < files.length; i++) {
                final String type = i < types.length ? types[i] : null;
                if (AudioItem.MediaType.fromTypeName(type) != AudioItem.MediaType.PODCAST) {
                    addTrack(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, type);
                }
            }
            return this;
        }

        /**
         * Adds the tracks of four parallel arrays and expands each podcast feed among them into
         * its episodes, fetched over HTTP. The feed's title, description, author, image, category
         * and language go to this builder's fields. Runs on a worker thread; {@link #cancel()}
         * stops it from another one. A feed that cannot be read makes {@link #build()} give null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            buildState = BuildState.RUNNING;
            try {
                // cancelled is checked before each entry, so a cancel between entries stops the
                // loop with the tracks added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final String type = i < types.length ? types[i] : null;
                    if (AudioItem.MediaType.fromTypeName(type) != AudioItem.MediaType.PODCAST) {
                        addTrack(files[i], i < titles.length ? titles[i] : null,
                                i < descriptions.length ? descriptions[i] : null, type);
                        continue;
                    }
                    final PodcastFeed podcast = new PodcastFeed();
                    // The feed is published before cancelled is read: a cancel that came earlier
                    // is caught by the check below, and one that comes later finds the feed and
                    // cancels its load.
                    feed = podcast;
                    if (cancelled) {
                        break;
                    }
                    try {
                        podcast.load(files[i]);
                    } catch (IOException e) {
                        // An IOException after a cancel is taken as the cancel's effect and does
                        // not mark the build failed; either way no later entry is added.
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                        break;
                    }
                    url = files[i];
                    // Each feed value replaces the builder's only when present; with two feeds the
                    // later one wins, and url names the last feed read.
                    title = podcast.title != null ? podcast.title : title;
                    description = podcast.description != null ? podcast.description : description;
                    author = podcast.author != null ? podcast.author : author;
                    imageUrl = podcast.imageUrl != null ? podcast.imageUrl : imageUrl;
                    category = podcast.category != null ? podcast.category : category;
                    language = podcast.language != null ? podcast.language : language;
                    // Episodes become FILE tracks, in the order the feed lists them.
                    for (PodcastFeed.Episode episode : podcast.episodes) {
                        addTrack(episode.url, episode.title, episode.description,
                                AudioItem.MediaType.FILE.typeName);
                    }
                }
            } finally {
                // Runs even if the feed throws an unchecked exception, so cancel never reaches a
                // finished feed and isRunning ends false.
                feed = null;
                buildState = BuildState.DONE;
            }
            return this;
        }

        /** Stops addTracks, dropping a feed fetch under way; may be called from any thread. */
        public void cancel() {
            cancelled = true;
            // Read once into a local: the worker may clear feed between the null check and the
            // call.
            final PodcastFeed podcast = feed;
            if (podcast != null) {
                podcast.cancel();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return buildState == BuildState.PENDING;
        }

        public boolean isRunning() {
            return buildState == BuildState.RUNNING;
        }

        /** Adds one track: its file (asset name or URL), title, description and type string. */
        PlaylistBuilder addTrack(String file, String title, String description, String type) {
            // The type string is turned into a MediaType here; the file is kept as given.
            items.add(new AudioItem(file, title, description, AudioItem.MediaType.fromTypeName(type)));
            return this;
        }

        public Playlist build() {
            // A cancelled builder still builds, with the tracks added before the stop; only a
            // failed feed gives null.
            if (failed) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.url = url;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.language = language;
            playlist.ownerClass = ownerClass;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffling here puts item 0, the new playlist's cursor, first in the random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in a file of the app's files folder, with the time it was saved
     * ({@link #timestamp}). A playlist manager runs load and save on its worker thread and may set
     * {@link #state} to CANCELLED from the main thread: a load then stops without a playlist, and a
     * save not yet written fails with an InterruptedIOException.
     */
    public static class PlaylistFile {

        public enum FileState { IDLE, READING, WRITING, DONE, CANCELLED }

        /**
         * Once CANCELLED, begin refuses to start and end never overwrites it.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * The playlist to save, or the one a load produced; a load that stops early leaves it
         * unchanged.
         */
        private Playlist playlist;

        /** For loading. */
        public PlaylistFile() {
        }

        /** For saving the playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        /** The last load or save returned without running to its end (it was cancelled). */
        public boolean isSuspended() {
            return state != FileState.DONE;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // A file already cancelled is not read at all, and load returns normally, with no
            // playlist and no exception.
            if (!begin(FileState.READING)) {
                return;
            }
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final InputStream in = context.openFileInput(filename);
                try {
                    final byte[] buffer = new byte[8192];
                    // Cancellation is checked after each chunk of up to 8192 bytes; a cancelled
                    // read returns below without touching playlist or timestamp.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                // Decoded as UTF-8, the charset save encodes with.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    // mediaType must be an exact MediaType name, as save writes it with name();
                    // any other text throws IllegalArgumentException, reported as an unreadable
                    // file.
                    final AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"),
                            text(o, "description"), AudioItem.MediaType.valueOf(o.getString("mediaType")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                final Playlist p = new Playlist(text(json, "id"), text(json, "title"), items);
                p.folder = text(json, "folder");
                p.ownerClass = text(json, "ownerClass");
                // Absent mode keys give null; save drops null values, since JSONObject.put with a
                // null value removes the key.
                p.loadMode = json.has("loadMode") ? PlaylistLoadMode.valueOf(json.getString("loadMode")) : null;
                p.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
                p.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
                p.playerState = json.has("playerState")
                        ? AudioService.PlaybackState.valueOf(json.getString("playerState")) : null;
                p.url = text(json, "url");
                p.description = text(json, "description");
                p.author = text(json, "author");
                p.imageUrl = text(json, "imageUrl");
                p.category = text(json, "category");
                p.language = text(json, "language");
                // An index that no longer fits the items leaves the cursor at 0, or at -1 for an
                // empty list.
                p.setCurrentIndex(json.getInt("currentIndex"));
                // Only the cursor is saved, not the order, so a SHUFFLE playlist gets a new random
                // order starting at the restored track.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                    p.shuffle();
                }
                // timestamp, items and currentIndex are required; a missing one throws
                // JSONException, which becomes an IOException.
                timestamp = json.getLong("timestamp");
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                // The cause is kept on the IOException; FileNotFoundException and other read
                // errors pass through unwrapped.
                throw new IOException("unreadable playlist file " + filename, e);
            } finally {
                // end runs on every exit, so state leaves READING unless a cancel has set
                // CANCELLED.
                end();
            }
        }

        /** The playlist read by load, or null. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, stamped with the current time, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, a cancelled save fails with an exception, so the caller cannot mistake
            // it for a completed write.
            if (!begin(FileState.WRITING)) {
                throw new InterruptedIOException("cancelled");
            }
            try {
                final Playlist p = playlist;
                final JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("mediaType", item.mediaType.name()));
                }
                final long now = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", now).put("items", items)
                        .put("id", p.id).put("folder", p.folder).put("title", p.title)
                        .put("ownerClass", p.ownerClass)
                        .put("loadMode", name(p.loadMode)).put("shuffleMode", name(p.shuffleMode))
                        .put("repeatMode", name(p.repeatMode)).put("playerState", name(p.playerState))
                        .put("currentIndex", p.getCurrentIndex())
                        .put("url", p.url).put("description", p.description).put("author", p.author)
                        .put("imageUrl", p.imageUrl).put("category", p.category).put("language", p.language);
                // The whole document is built in memory first; the cancel check comes before
                // openFileOutput because opening with MODE_PRIVATE already truncates the old file.
                final byte[] bytes = json.toString().getBytes("UTF-8");
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled");
                }
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // From here on a cancel is no longer checked, so the write runs to its end.
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // timestamp changes only here and at the end of a successful load, and then equals
                // the value in the file; it is set only after the stream closed without error.
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException("playlist not writable to " + filename, e);
            } finally {
                end();
            }
        }

        /**
         * Returns false and leaves state CANCELLED when a cancel came first; otherwise it records
         * the operation now running.
         */
        private synchronized boolean begin(FileState running) {
            if (isCancelled()) {
                return false;
            }
            state = running;
            return true;
        }

        private synchronized void end() {
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        /**
         * Null stays null, so put drops the key and load reads the mode back as null.
         */
        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /** A string member, or null when it is absent. */
        private static String text(JSONObject json, String name) {
            // isNull is true for a missing key and for JSON null, so both read back as null rather
            // than an empty string.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
