/*
 * Enumerates the states a playlist manager's load, expand and save jobs pass through, plus an
 * unknown state.
 */
package com.briritra.hazemsadeer;

/**
 * The state of a playlist manager's last job. The managers keep its name() in their preferences
 * and send it in the STATUS extra of their broadcasts; the screens read it back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored names are read back with valueOf, so renaming a constant makes old stored values
     * throw IllegalArgumentException.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
