/*
 * Immutable holder of three tag strings, any of which may be null; only code in this package can
 * build one.
 */
package com.briritra.hazemsadeer;

/**
 * The tags of an audio file or asset. A tag the file lacks is null.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
