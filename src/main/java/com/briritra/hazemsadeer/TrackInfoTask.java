/*
 * Shared plumbing for background tag lookups: a subclass does the reading in doInBackground, and
 * onPostExecute hands whatever it returns to the listener given at construction. The static
 * helpers let a subclass turn a prepared MediaMetadataRetriever into a TrackInfo and then release
 * it.
 */
package com.briritra.hazemsadeer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups: reads what is known about a track in the background and hands
 * the result to its listener on the main thread. A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the result of a lookup.
     */
    public interface Listener<R> {
        void onTrackInfo(R info);
    }

    private final Listener<Result> listener;

    TrackInfoTask(final Listener<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final Result result) {
        // The listener is used without a null check, so every subclass must be given one; the
        // result passed on may itself be null.
        this.listener.onTrackInfo(result);
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set; null when none of
     * them is tagged.
     */
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough to build a TrackInfo; the missing ones stay null.
        return (artist == null) && (album == null) && (year == null) ? null : new TrackInfo(artist, album, year);
    }

    static void release(final MediaMetadataRetriever retriever) {
        // release can throw IOException, and printing it keeps cleanup from failing the lookup.
        try {
            retriever.release();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
