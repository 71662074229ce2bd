// Stand-in for the ad network: it initialises nothing and shows no ads.
package com.briritra.hazemsadeer;

import android.content.Context;

public final class AdManager {
    public static void initialize(Context context) {
    }
}
