/*
 * Runs in TrackInfoTask's background step, using the callback given to the constructor. Its result
 * is the TrackInfo built by readTags, or null when the data cannot be parsed.
 */
package com.briritra.hazemsadeer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from an asset, then closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(final TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further arguments are ignored.
        final AssetFileDescriptor afd = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice of the packed file.
            // setDataSource throws a RuntimeException for data it cannot parse, and the catch
            // below turns that into null.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (final RuntimeException e) {
            // not a media file
            return null;
        } finally {
            // The finally block releases the retriever and closes the descriptor on every path, so
            // the caller must not reuse the descriptor.
            release(retriever);
            try {
                afd.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }
}
