/*
 * Base for the cache's helper services. onStartCommand runs on the main thread, asks the subclass
 * for a job, counts it and hands it to a single worker thread, so jobs run one at a time in
 * arrival order. When a job ends, its count is lowered back on the main thread, and at zero the
 * service stops itself with the newest start id. Subclasses report through replyIntent, replyAfter
 * and send, which all go out through LocalBroadcastManager.
 */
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

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//The skeleton of the cache's helper services: each start request may give a job, run on one worker thread after
//the other; replies go out as local broadcasts, and the service stops itself once no job is left
abstract class CacheJobService extends Service
{
  static final String EXTRA_ERROR_MESSAGE = "com.briritra.hazemsadeer.extra.ERROR_MESSAGE";
  static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

  interface Work
  {
    void run() throws IOException;
  }

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final boolean foreground;
  /**
   * Jobs handed to the executor and not yet finished; it is only read and changed on the main
   * thread, since decrements are posted through handler.
   */
  private int jobs;
  /**
   * Stopping with the newest id ends the service; stopSelf with an older id is ignored by Android
   * once a later request has arrived.
   */
  private int lastStartId;

  //A foreground service is started with startForegroundService, so it shows a notification while it works
  CacheJobService(boolean foreground)
  {
    this.foreground = foreground;
  }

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

  //Reads the request (null when restarted) on the main thread; returns the job for the worker thread, or null
  abstract Runnable takeJob(Intent intent);

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on every start, so the service is in the foreground before any job runs, as Android
    // requires of a service started with startForegroundService.
    if(foreground)
      startForeground(R.id.audio_cache_notification, createNotification(this));
    lastStartId = startId;
    Runnable job = takeJob(intent);
    if(job == null)
    {
      // A request that yields no job stops the service only when nothing is running, e.g. a cancel
      // with no download queued.
      if(jobs == 0)
        stop(startId);
      return START_NOT_STICKY;
    }
    ++jobs;
    executor.execute(() -> {
      job.run();
      handler.post(() -> {
        if(--jobs == 0)
          stop(lastStartId);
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

  private void stop(int startId)
  {
    if(foreground)
      stopForeground(true);
    stopSelf(startId);
  }

  //Replies carry every extra of the request, so the service can match them and forward them
  Intent replyIntent(Intent request, String action)
  {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(request.getExtras() != null)
      intent.putExtras(request.getExtras());
    return intent;
  }

  //Does the work, then sends the reply, turned into an errorAction reply with the failure's text if the work failed
  void replyAfter(Intent reply, String errorAction, Work work)
  {
    try
    {
      work.run();
    }
    catch(IOException | RuntimeException e)
    {
      // The reply keeps the extras it was built with; only its action changes and the message is
      // added.
      reply.setAction(errorAction);
      reply.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
    }
    send(reply);
  }

  void send(Intent intent)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
