/*
 * Holds the parsed status page as immutable values. Failed reads share a single empty instance
 * instead of returning null, so a failure can be told apart by identity.
 */
package com.briritra.hazemsadeer;

/**
 * What a stream server's status page tells: listener counts, whether a source is on the air,
 * the bitrate and the song title.
 */
public final class ShoutcastInfo {
    /**
     * All counts zero and an empty title. A real page with all zeros is still a different object,
     * so it is never taken for this one.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while a source is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    /**
     * Package-private: instances are built only by StreamInfoTask.parse and for EMPTY.
     */
    ShoutcastInfo(final int currentListeners, final int online, final int peakListeners,
                  final int maxListeners, final int uniqueListeners, final int bitrate, final String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The one "no status" value; callers compare against it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title now playing.
     */
    public String getName() {
        return this.name;
    }
}
