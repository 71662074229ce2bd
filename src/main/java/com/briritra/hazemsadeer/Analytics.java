/*
 * Holds one process-wide flag that enable and disable set and isEnabled reads. It is false until
 * enable is called, and nothing keeps it across restarts.
 */
package com.briritra.hazemsadeer;

import android.content.Context;

/**
 * The app's analytics switch. It keeps whether analytics is on; no events are sent anywhere.
 */
public final class Analytics {
    private static boolean enabled;

    public static void enable(Context context) {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
