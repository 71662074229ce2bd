package com.briritra.hazemsadeer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Reads the cache file FILENAME from the app's files folder and registers the map under that name
public class AudioCacheLoader extends Service
{
  private static final String BROADCAST_LOADED = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.LOADED";
  private static final String BROADCAST_FILE_NOT_FOUND = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.briritra.hazemsadeer.extra.FILENAME";
  private static final String EXTRA_ERROR_MESSAGE = "com.briritra.hazemsadeer.extra.ERROR_MESSAGE";

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private int jobs;
  private int lastStartId;

  static AudioCacheMap load(Context context, String filename) throws IOException
  {
    try(FileInputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead())
    {
      return AudioCacheMap.read(in);
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    lastStartId = startId;
    if(intent == null)
    {
      if(jobs == 0)
        stopSelf(startId);
      return START_NOT_STICKY;
    }
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    ++jobs;
    executor.execute(() -> {
      // The reply echoes the request's extras: FILENAME and MERGE_AND_DELETE
      Intent reply = new Intent(BROADCAST_LOADED);
      if(intent.getExtras() != null)
        reply.putExtras(intent.getExtras());
      try
      {
        if(filename == null || filename.length() <= 0)
          throw new FileNotFoundException("No cache filename");
        AudioCacheMap map = load(this, filename);
        AudioCacheService.registerCacheMap(filename, map);
      }
      catch(FileNotFoundException e)
      {
        reply.setAction(BROADCAST_FILE_NOT_FOUND);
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
          stopSelf(lastStartId);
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
