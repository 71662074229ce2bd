/*
 * Opens the given path or URL in a MediaMetadataRetriever and returns what readTags makes of it.
 * Any RuntimeException from opening or reading gives null, and release gets the retriever on every
 * exit.
 */
package com.briritra.hazemsadeer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year from an audio file, given its path or URL.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    public FileInfoTask(final TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only paths[0] is read; an empty array throws here inside the try and so also gives null.
        try {
            // a URL needs the call that takes request headers; a plain path does not
            if (paths[0].contains("://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return readTags(retriever);
        } catch (final RuntimeException e) {
            // not a media file, or it cannot be opened
            return null;
        } finally {
            release(retriever);
        }
    }
}
