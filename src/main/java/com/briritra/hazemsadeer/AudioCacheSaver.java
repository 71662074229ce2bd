package com.briritra.hazemsadeer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Writes the cache map registered under FILENAME to that file in the app's files folder
public class AudioCacheSaver extends Service
{
  private static final String BROADCAST_SAVED = "com.briritra.hazemsadeer.AudioCacheSaver.broadcast.SAVED";
  private static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheSaver.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.briritra.hazemsadeer.extra.FILENAME";
  private static final String EXTRA_ERROR_MESSAGE = "com.briritra.hazemsadeer.extra.ERROR_MESSAGE";

  static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
  private static final Object FILE_LOCK = new Object();

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private int jobs;
  private int lastStartId;

  //One writer at a time, whichever service writes
  static void save(Context context, String filename, AudioCacheMap map) throws IOException
  {
    synchronized(FILE_LOCK)
    {
      AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
      FileOutputStream out = file.startWrite();
      try
      {
        map.write(out);
        file.finishWrite(out);
      }
      catch(IOException | RuntimeException e)
      {
        file.failWrite(out);
        throw e;
      }
    }
  }

  //Started with startForegroundService, so it shows a notification while it works
  static Notification createNotification(Context context)
  {
    return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.app_name))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startForeground(R.id.audio_cache_notification, createNotification(this));
    lastStartId = startId;
    String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
    ++jobs;
    executor.execute(() -> {
      Intent reply = new Intent(BROADCAST_SAVED);
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      try
      {
        if(map == null)
          throw new IOException("No cache map for " + filename);
        save(this, filename, map);
      }
      catch(IOException | RuntimeException e)
      {
        reply.setAction(BROADCAST_ERROR);
        reply.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
      }
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.putExtra(EXTRA_FILENAME, filename);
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
