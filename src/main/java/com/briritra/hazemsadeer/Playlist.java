package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.res.Resources;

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
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items;
    /** The play order: item indexes, in the order shuffle mode plays them. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.title = title;
        this.items = items;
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

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id (another instance, e.g. a reloaded one, still counts). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameItems(Playlist other) {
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
        int position = playPosition() + 1;
        if (position >= order.size()) {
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
        int position = playPosition() - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = playOrderItem(position);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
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

        final List<AudioItem> items = new ArrayList<>();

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
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                final String type = i < types.length ? types[i] : null;
                if (AudioItem.MediaType.fromTypeName(type) != AudioItem.MediaType.PODCAST) {
                    addTrack(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, type);
                }
            }
            return this;
        }

        /** Adds one track: its file (asset name or URL), title, description and type string. */
        PlaylistBuilder addTrack(String file, String title, String description, String type) {
            items.add(new AudioItem(file, title, description, AudioItem.MediaType.fromTypeName(type)));
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.ownerClass = ownerClass;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
