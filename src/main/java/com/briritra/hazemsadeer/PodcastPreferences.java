/*
 * Answers the audio screens' player-type question with a fixed value; the context is never read.
 */
package com.briritra.hazemsadeer;

import android.content.Context;

/** Player settings of the audio screens. */
public class PodcastPreferences {

    /** The app has no player-type setting: its tracks are always streamed by AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
