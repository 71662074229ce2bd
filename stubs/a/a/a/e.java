// Stand-in for the app-rating library's preference helper: the library's own preference file.
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", 0);
    }

    public static SharedPreferences.Editor a(Context context) {
        return prefs(context).edit();
    }

    public static int c(Context context) {
        return prefs(context).getInt("android_rate_launch_times", 0);
    }
}
