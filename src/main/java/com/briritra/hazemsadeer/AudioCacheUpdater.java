/*
 * Handles the SET_DOWNLOADED action for the entry named by KEY: it is marked cached, given PATH
 * and set to DOWNLOADED. If a map is registered under the file name, takeJob makes that change at
 * once. The returned job then saves that map; when none is registered, it loads the file instead,
 * or starts an empty map if the file does not exist, applies the same change and saves it. The
 * reply is SAVED or ERROR.
 */
package com.briritra.hazemsadeer;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

//Marks a finished download as cached in a cache file that is not the service's current one, and saves that file
public class AudioCacheUpdater extends CacheJobService
{
  private static final String ACTION_SET_DOWNLOADED = "com.briritra.hazemsadeer.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String BROADCAST_SAVED = "com.briritra.hazemsadeer.AudioCacheUpdater.broadcast.SAVED";
  private static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheUpdater.broadcast.ERROR";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.briritra.hazemsadeer.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = "com.briritra.hazemsadeer.extra.KEY";
  private static final String EXTRA_PATH = "com.briritra.hazemsadeer.extra.PATH";

  public AudioCacheUpdater()
  {
    super(true);
  }

  /**
   * The status is set last, so a status listener called from setStatus already sees the new path
   * and cached flag. A null path is stored as "".
   */
  private static void setDownloaded(AudioCacheMap map, String key, String path)
  {
    map.setCached(key, true);
    map.setPath(key, path);
    map.setStatus(key, CacheItem.Status.DOWNLOADED);
  }

  @Override
  Runnable takeJob(Intent intent)
  {
    // A null result means no job, for a null intent or any other action.
    if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
      return null;
    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    // A map still registered under the name is changed here on the main thread, where its
    // listeners expect to be called
    AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
    if(registered != null && key != null && key.length() > 0)
      setDownloaded(registered, key, path);
    // The reply echoes the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
    return () -> replyAfter(replyIntent(intent, BROADCAST_SAVED), BROADCAST_ERROR, () -> {
      // Checked inside the job so that a missing name or key ends as the ERROR reply. A registered
      // map was already updated in takeJob and is only saved here.
      if(filename == null || filename.length() <= 0 || key == null || key.length() <= 0)
        throw new IOException("No cache file or key to update");
      AudioCacheMap map = registered;
      if(map == null)
      {
        try
        {
          map = AudioCacheLoader.load(this, filename);
        }
        catch(FileNotFoundException e)
        {
          // A missing file is not an error: the entry starts a new map, which has no status
          // listener, so setStatus notifies no one.
          map = new AudioCacheMap(null);
        }
        setDownloaded(map, key, path);
      }
      AudioCacheSaver.save(this, filename, map);
    });
  }
}
