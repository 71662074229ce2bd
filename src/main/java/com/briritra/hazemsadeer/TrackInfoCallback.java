/*
 * Fixes the lookup listener's result type to TrackInfo, so one callback serves every tag-reading
 * task.
 */
package com.briritra.hazemsadeer;

/**
 * Receives the tags read by FileInfoTask or AssetInfoTask: null when the file has none or cannot
 * be read.
 */
public interface TrackInfoCallback extends TrackInfoTask.Listener<TrackInfo> {
    @Override
    void onTrackInfo(TrackInfo trackInfo);
}
