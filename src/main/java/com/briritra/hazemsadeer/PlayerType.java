/*
 * A one-value enum: STREAM is the only playback kind.
 */
package com.briritra.hazemsadeer;

/** How the audio screens play their tracks: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
