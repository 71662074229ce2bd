/*
 * Resolves the app name: getAppNameResId always gives R.string.app_name, and getAppName turns any
 * string resource id into text.
 */
package com.briritra.hazemsadeer;

import android.content.Context;

/** The app's name, for texts such as the share message. */
public final class AppInfo {
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
