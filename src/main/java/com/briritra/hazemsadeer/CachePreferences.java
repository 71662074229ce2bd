/*
 * Derives the audio cache folder from the application context; both switches return a constant
 * false, so only isCacheAvailable depends on the running app.
 */
package com.briritra.hazemsadeer;

import android.content.Context;

import java.io.File;

//Where the audio cache keeps its downloaded files
public final class CachePreferences
{
  private CachePreferences()
  {
  }

  static File getCacheDirectory()
  {
    Context context = AndromoApplication.getContext();
    // Null when getContext returns null or there is no cache folder; the audio subfolder itself is
    // not created here.
    if(context == null || context.getCacheDir() == null)
      return null;
    return new File(context.getCacheDir(), "audio");
  }

  //The cache can be used once the application has a cache folder to download into
  public static boolean isCacheAvailable()
  {
    return getCacheDirectory() != null;
  }

  //Whether the screens keep their tracks in the cache; the app is configured without it
  public static boolean isCacheEnabled()
  {
    return false;
  }

  //Whether the screens queue their tracks for download on their own; off, as the cache is
  public static boolean isQueueEnabled()
  {
    return false;
  }
}
