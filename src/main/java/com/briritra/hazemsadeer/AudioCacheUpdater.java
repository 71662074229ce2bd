package com.briritra.hazemsadeer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Marks a finished download as cached in a cache file that is not the service's current one, and saves that file
public class AudioCacheUpdater extends Service
{
  private static final String ACTION_SET_DOWNLOADED = "com.briritra.hazemsadeer.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String BROADCAST_SAVED = "com.briritra.hazemsadeer.AudioCacheUpdater.broadcast.SAVED";
  private static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheUpdater.broadcast.ERROR";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.briritra.hazemsadeer.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = "com.briritra.hazemsadeer.extra.KEY";
  private static final String EXTRA_PATH = "com.briritra.hazemsadeer.extra.PATH";
  private static final String EXTRA_ERROR_MESSAGE = "com.briritra.hazemsadeer.extra.ERROR_MESSAGE";

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private int jobs;
  private int lastStartId;

  private static void setDownloaded(AudioCacheMap map, String key, String path)
  {
    map.setCached(key, true);
    map.setPath(key, path);
    map.setStatus(key, CacheItem.Status.DOWNLOADED);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    lastStartId = startId;
    if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
    {
      if(jobs == 0)
      {
        stopForeground(true);
        stopSelf(startId);
      }
      return START_NOT_STICKY;
    }
    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    // A map still registered under the name is changed here on the main thread, where its
    // listeners expect to be called
    AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
    if(registered != null && key != null && key.length() > 0)
      setDownloaded(registered, key, path);
    ++jobs;
    executor.execute(() -> {
      // The reply echoes the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
      Intent reply = new Intent(BROADCAST_SAVED);
      if(intent.getExtras() != null)
        reply.putExtras(intent.getExtras());
      try
      {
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
            map = new AudioCacheMap(null);
          }
          setDownloaded(map, key, path);
        }
        AudioCacheSaver.save(this, filename, map);
      }
      catch(IOException | RuntimeException e)
      {
        reply.setAction(BROADCAST_ERROR);
        reply.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
      }
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
      handler.post(() -> {
        if(--jobs == 0)
        {
          stopForeground(true);
          stopSelf(lastStartId);
        }
      });
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    executor.shutdown();
    super.onDestroy();
  }
}
