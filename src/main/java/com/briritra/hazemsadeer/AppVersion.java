/*
 * Reads the version name from the installed package info. Both a null version name and a failed
 * lookup become an empty string, so callers never get null.
 */
package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersion {
    /** The version name of the installed package, or "" if the package manager cannot tell it. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
