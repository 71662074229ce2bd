// Stand-in for the ad network: it initialises nothing and shows no ads.
package com.briritra.hazemsadeer;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {
    public static void initialize(Context context) {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
