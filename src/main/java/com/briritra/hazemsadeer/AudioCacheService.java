/*
 * Keeps the AudioCacheMap of the current cache file and starts FileDownloader for audio URIs that
 * are not cached yet. Loading and saving of cache files are handed to AudioCacheLoader and
 * AudioCacheSaver, which get only a filename in the intent and share maps through a static
 * filename-to-map registry. Each helper reports back by local broadcast to one of four inner
 * receivers, registered in onCreate. Those receivers update the map, the download counter and the
 * in-flight filenames (loadingFile, savingFile, pendingFile), then send this service's own
 * broadcasts. Item status changes stamp lastChangeTime, so the cache counts as modified until a
 * save covers it. While downloads run the service stays in the foreground; when the counter
 * reaches zero it saves a modified cache and leaves the foreground.
 */
package com.briritra.hazemsadeer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//Keeps the audio cache map of the current file, downloads missing files and loads/saves cache files through separate services
public class AudioCacheService extends Service implements
        ServiceHolder
{

  /**
   * SharedPreferences file that holds the "notfound_" + filename flags. markNotFound writes them
   * and mergeCacheFile reads them to skip files that were already merged or are missing.
   */
  private static final String SHARED_PREFERENCES_FILENAME = "AudioCacheService";
  /**
   * Actions read by onStartCommand. ACTION_START and ACTION_SET_ITEM fall through without doing
   * any work there.
   */
  private static final String ACTION_START = "com.briritra.hazemsadeer.AudioCache.action.START";
  private static final String ACTION_SAVE_CACHE = "com.briritra.hazemsadeer.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE = "com.briritra.hazemsadeer.AudioCache.action.LOAD_CACHE";

  private static final String ACTION_SET_ITEM = "com.briritra.hazemsadeer.AudioCache.action.SET_ITEM";
  private static final String ACTION_DOWNLOAD = "com.briritra.hazemsadeer.AudioCache.action.DOWNLOAD";
  private static final String ACTION_DELETE = "com.briritra.hazemsadeer.AudioCache.action.DELETE";

  /**
   * Actions of the broadcasts this service sends through LocalBroadcastManager. Every one of them
   * carries CATEGORY_DEFAULT.
   */
  private static final String BROADCAST_STATUS_CHANGE = "com.briritra.hazemsadeer.AudioCache.broadcast.STATUS_CHANGE";
  private static final String BROADCAST_SAVED = "com.briritra.hazemsadeer.AudioCache.broadcast.SAVED";
  private static final String BROADCAST_CANCELLED = "com.briritra.hazemsadeer.AudioCache.broadcast.CANCELLED";
  private static final String BROADCAST_LOADED = "com.briritra.hazemsadeer.AudioCache.broadcast.LOADED";
  private static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCache.broadcast.ERROR";
  private static final String BROADCAST_ALREADY_IN_CACHE = "com.briritra.hazemsadeer.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String BROADCAST_DOWNLOADING = "com.briritra.hazemsadeer.AudioCache.broadcast.DOWNLOADING";
  private static final String BROADCAST_DOWNLOADED = "com.briritra.hazemsadeer.AudioCache.broadcast.DOWNLOADED";

  private static final String BROADCAST_DELETED = "com.briritra.hazemsadeer.AudioCache.broadcast.DELETED";

  /**
   * Extra keys used both in this service's own intents and in the intents of the downloader,
   * loader, saver and updater services, because the receivers below read results back under the
   * same keys.
   */
  private static final String EXTRA_FILENAME = "com.briritra.hazemsadeer.extra.FILENAME";
  private static final String EXTRA_ONLY_IF_CHANGED = "com.briritra.hazemsadeer.extra.ONLY_IF_CHANGED";
  private static final String EXTRA_FROM_URI = "com.briritra.hazemsadeer.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.briritra.hazemsadeer.extra.TO_PATH";
  private static final String EXTRA_OVERWRITE = "com.briritra.hazemsadeer.extra.OVERWRITE";
  private static final String EXTRA_ACCEPT_HEADER = "com.briritra.hazemsadeer.extra.ACCEPT_HEADER";
  private static final String EXTRA_AUTOPLAY = "com.briritra.hazemsadeer.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.briritra.hazemsadeer.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_MERGE_AND_DELETE = "com.briritra.hazemsadeer.extra.MERGE_AND_DELETE";
  private static final String EXTRA_ERROR_MESSAGE = "com.briritra.hazemsadeer.extra.ERROR_MESSAGE";
  private static final String EXTRA_FILE = "com.briritra.hazemsadeer.extra.FILE";
  private static final String EXTRA_STATUS = "com.briritra.hazemsadeer.extra.STATUS";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.briritra.hazemsadeer.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP = "com.briritra.hazemsadeer.extra.TIMESTAMP";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.briritra.hazemsadeer.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES = "com.briritra.hazemsadeer.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.briritra.hazemsadeer.extra.TOTAL_BYTES";
  private static final String EXTRA_KEY = "com.briritra.hazemsadeer.extra.KEY";
  private static final String EXTRA_PATH = "com.briritra.hazemsadeer.extra.PATH";

  /**
   * Action names of the helper services. The receivers filter on the BROADCAST ones.
   * cancelDownload sends DOWNLOADER_ACTION_CANCEL, and FileDownloaderReceiver sends
   * UPDATER_ACTION_SET_DOWNLOADED.
   */
  private static final String DOWNLOADER_ACTION_CANCEL = "com.briritra.hazemsadeer.FileDownloader.action.CANCEL";
  private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.briritra.hazemsadeer.FileDownloader.broadcast.DOWNLOADED";
  private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.briritra.hazemsadeer.FileDownloader.broadcast.DOWNLOADING";
  private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.briritra.hazemsadeer.FileDownloader.broadcast.PROGRESS";
  private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.briritra.hazemsadeer.FileDownloader.broadcast.CANCELLED";
  private static final String DOWNLOADER_BROADCAST_ERROR = "com.briritra.hazemsadeer.FileDownloader.broadcast.ERROR";

  private static final String SAVER_BROADCAST_SAVED = "com.briritra.hazemsadeer.AudioCacheSaver.broadcast.SAVED";
  private static final String SAVER_BROADCAST_CANCELLED = "com.briritra.hazemsadeer.AudioCacheSaver.broadcast.CANCELLED";
  private static final String SAVER_BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheSaver.broadcast.ERROR";

  private static final String LOADER_BROADCAST_LOADED = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.LOADED";
  private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String LOADER_BROADCAST_CANCELLED = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.CANCELLED";
  private static final String LOADER_BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.ERROR";

  private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.briritra.hazemsadeer.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String UPDATER_BROADCAST_SAVED = "com.briritra.hazemsadeer.AudioCacheUpdater.broadcast.SAVED";
  private static final String UPDATER_BROADCAST_CANCELLED = "com.briritra.hazemsadeer.AudioCacheUpdater.broadcast.CANCELLED";
  private static final String UPDATER_BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheUpdater.broadcast.ERROR";
//------------------------------

  private static final int NOTIFICATION_ID = R.id.audio_download_notification;

  /**
   * Channel id used by the notification builder; onCreate creates the channel with this id on
   * Android O and later.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

  /**
   * Cache file that cacheMap belongs to. It stays empty until the first setCurrentFile call, which
   * then adopts the new file with merge instead of saving an old one.
   */
  private String currentFile = "";
  /**
   * The cache counts as modified while lastChangeTime is greater than lastSaveTime (see
   * isCacheModified).
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Time the running save was started. On success it becomes lastSaveTime, so changes made during
   * the save stay newer than the save.
   */
  private long saveStartTime;
  /**
   * loadingFile and savingFile name the file with a load or save in flight. A second request for
   * the same name is ignored, and results for any other name are dropped by the receivers. Both
   * are reset to "" in onCreate and onDestroy.
   */
  private String loadingFile;
  private String savingFile;
  /**
   * File to load once the running save ends. The saver receiver starts loading it on any of the
   * three outcomes and then clears it.
   */
  private String pendingFile = "";
  /**
   * Number of downloads started by downloadAudio and not yet finished. Terminal broadcasts
   * decrement it, and it is clamped back to zero whenever it drops to zero or below.
   */
  private int activeDownloads;
  /**
   * URIs whose download is in flight. The set is set back to null when its last entry is removed,
   * so every reader must handle null, as isPendingDownload does.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Optional listener that receives every item status change after the STATUS_CHANGE broadcast has
   * been sent.
   */
  private ServiceHolder.StatusListener listener;
  LocalBroadcastManager localBroadcastManager;
  /**
   * Static registry keyed by cache filename and shared by every instance. It is created lazily as
   * a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Registers map under filename, or removes the entry when map is null. An empty or null filename
   * is ignored.
   */
  public static void registerCacheMap(String filename, AudioCacheMap map)
  {
    if(filename == null || filename.length() <= 0)
      return;

    if(AudioCacheService.cacheMaps == null)
      AudioCacheService.cacheMaps = new ConcurrentHashMap<>();

    if(AudioCacheService.cacheMaps != null)
    {
      if(map != null)
        AudioCacheService.cacheMaps.put(filename, map);
      else
        AudioCacheService.cacheMaps.remove(filename);
    }
  }

  /**
   * Returns null for an empty or null name, and also before any map has ever been registered.
   */
  public static AudioCacheMap getCacheMap(String filename)
  {
    if(filename == null || filename.length() <= 0 || AudioCacheService.cacheMaps == null)
      return null;
    return AudioCacheService.cacheMaps.get(filename);
  }

  /**
   * Turns the map's delete outcome into a DELETED broadcast, or into an ERROR broadcast whose
   * message names the path.
   */
  private AudioCacheMap.DeleteListener mapListener = (uri, path, result) -> {
    if(result)
    {
      broadcastDeleted(uri, path);
    }
    else
    {
      String errorMessage = getString(R.string.unable_to_delete_file, path);
      broadcastErrorMessage(uri, errorMessage);
    }
  };
  /**
   * Map of currentFile. setCurrentCache and mergeLoadedCache replace it, onCreate replaces it when
   * it is EMPTY, and onDestroy sets it to null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
  /**
   * Each status change stamps lastChangeTime, so isCacheModified turns true. The status travels as
   * its enum name string, and the external listener is called only after the broadcast has gone
   * out.
   */
  private ServiceHolder.StatusListener itemListener = (uri, status) -> {
    lastChangeTime = System.currentTimeMillis();

    //broadcast status change
    Intent intent = new Intent();
    intent.setAction(BROADCAST_STATUS_CHANGE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILE, uri);
    localBroadcastManager.sendBroadcast(intent);

    if(listener != null)
      listener.onStatusChanged(uri, status);
  };

  /**
   * Starts a save of currentFile only when the cache has changed since the last completed save. It
   * runs when the download count reaches zero and in onDestroy.
   */
  private void saveCurrentCache()
  {
    if(isCacheModified())
    {
      startCacheSaver(currentFile, cacheMap);

    }
  }

  /**
   * Stores true under "notfound_" + uri. apply writes asynchronously, but later reads through the
   * same SharedPreferences already see the value.
   */
  private static void markNotFound(Context context, String uri)
  {
    if(uri == null || uri.length() <= 0)
      return;

    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    if(prefs == null)
      return;

    SharedPreferences.Editor editor = prefs.edit();
    if(editor == null)
      return;
    editor.putBoolean("notfound_" + uri, true);
    editor.apply();
  }

  /**
   * Ignores an empty name, a null map, or a save already running for the same file. Starting a
   * save for a different file replaces savingFile, so the result of the earlier save no longer
   * matches and the receiver drops it.
   */
  private void startCacheSaver(String filename, AudioCacheMap map)
  {
    if(filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile))
      return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    // Only the filename goes into the intent, so the map is registered under that name in the
    // static registry just before the saver starts.
    registerCacheMap(filename, map);
    intent.putExtra(EXTRA_FILENAME, filename);
    savingFile = filename;
    saveStartTime = System.currentTimeMillis();
    // startForegroundService is used because the saver is started as a foreground service.
    ContextCompat.startForegroundService(this, intent);
  }

  private void setCurrentCache(String filename, boolean merge)
  {
    // A map registered under this name is adopted. With merge, the entries of the map in use are
    // merged into it unless both are the same object.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    if(map == null)
    {
      // No map is registered for this file, so an empty placeholder is installed (with merge, the
      // map in use, whose entries carry over) and a load is started. Its result is handled in
      // AudioCacheLoaderReceiver.
      if(!merge || cacheMap == null)
        cacheMap = new AudioCacheMap(mapListener);
      // The placeholder reports status changes to this service the same way a loaded map does.
      cacheMap.statusListener = itemListener;
      AudioCacheService.registerCacheMap(filename, cacheMap);
      startLoading(filename);
    }
    else
    {
      // The adopted map may have been created elsewhere, so its listeners are rewired here so that
      // deletions and status changes reach this service.
      map.deleteListener = mapListener;
      map.statusListener = itemListener;
      if(merge)
      {
        if(cacheMap != null && map != cacheMap)
          map.mergeFrom(cacheMap);
      }
      cacheMap = map;
    }
    // currentFile is set only after the map is in place, so the receivers compare against the new
    // name only once its map is current.
    currentFile = filename;
  }

  /**
   * Example: a change at 1000 and a save started at 900 that completes set lastSaveTime to 900.
   * Since 1000 > 900, the cache is still modified.
   */
  private boolean isCacheModified()
  {
    return lastChangeTime > lastSaveTime;
  }

  //Takes over a cache map that was loaded for merging, then deletes its file
  private boolean mergeLoadedCache(String filename)
  {
    // Returns false for an empty name, for the current file itself, or when no loaded map is
    // registered under filename. Otherwise the current map's entries are merged into the loaded
    // map, which becomes the current map under currentFile. The merged file is then deleted,
    // flagged as not found and removed from the registry, so mergeCacheFile will not load it
    // again.
    if(filename == null || filename.length() <= 0 || filename.equals(currentFile))
      return false;

    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    if(map == null)
      return false;

    map.deleteListener = mapListener;
    map.statusListener = itemListener;
    if(map != cacheMap && cacheMap != null)
      map.mergeFrom(cacheMap);
    cacheMap = map;
    AudioCacheService.registerCacheMap(currentFile, cacheMap);

    // getFileStreamPath resolves the name inside the app's private files directory, which is where
    // the cache files are kept.
    File file = getFileStreamPath(filename);
    String absolutePath = file.getAbsolutePath();
    if(file.exists())
    {
      // The outcome of deleting the merged file is not used; the not-found flag below is set
      // either way.
      new FileDeleteTask(result -> {
      }).execute(absolutePath);
    }
    markNotFound(this, filename);
    if(AudioCacheService.cacheMaps != null)
      AudioCacheService.cacheMaps.remove(filename);
    return true;
  }

  /**
   * Built lazily and reused, so each progress update changes one ongoing notification.
   * setOnlyAlertOnce keeps repeated updates silent.
   */
  private NotificationCompat.Builder createNotificationBuilder()
  {
    if(notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Unlike saveCurrentCache, this saves cacheMap under the given name whether or not it has
   * changed.
   */
  private void saveCache(String filename)
  {
    startCacheSaver(filename, cacheMap);
  }

  /**
   * ArraySet collapses duplicates, so the DOWNLOADING broadcast adding a URI that downloadAudio
   * already added leaves a single entry.
   */
  private void addPendingDownload(String uri)
  {
    if(pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uri);
  }

  /**
   * Handles the three outcomes of AudioCacheSaver. Each outcome matching savingFile clears it and
   * then starts loading pendingFile, if one is set; results for other files are ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(SAVER_BROADCAST_SAVED.equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename == null || !filename.equals(savingFile))
          return;

        // The save covers the changes made before it started; later ones keep the cache modified.
        lastSaveTime = saveStartTime;
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
        // Cleared after the broadcast, so a new save of the same file is accepted again.
        savingFile = "";
        if(pendingFile != null && pendingFile.length() > 0)
        {
          startLoading(pendingFile);
          pendingFile = "";
        }
      }
      else if(SAVER_BROADCAST_CANCELLED.equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename == null || !filename.equals(savingFile))
          return;

        // lastSaveTime is left as it was, so the cache stays modified and is saved again on a
        // later trigger.
        broadcastCancelled(filename);
        savingFile = "";
        if(pendingFile != null && pendingFile.length() > 0)
        {
          startLoading(pendingFile);
          pendingFile = "";
        }
      }
      else if(SAVER_BROADCAST_ERROR.equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename == null || !filename.equals(savingFile))
          return;

        // The generic error carries an empty file extra, so the failed filename is not reported.
        broadcastError();
        savingFile = "";
        if(pendingFile != null && pendingFile.length() > 0)
        {
          startLoading(pendingFile);
          pendingFile = "";
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results. A load started by mergeCacheFile carries MERGE_AND_DELETE
   * and takes its own path; a plain load is accepted only for the current file or for loadingFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(LOADER_BROADCAST_LOADED.equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename == null || filename.length() <= 0)
          return;

        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

        // Merge loads are handled whatever currentFile is, and they never touch loadingFile.
        if(mergeAndDelete)
        {
          boolean mergeSuccessful = mergeLoadedCache(filename);
          if(mergeSuccessful)
          {
            // The merged content differs from both files on disk, so the cache is marked changed
            // to get it saved.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }

          return;
        }

        //only take over the loaded cache if it belongs to the current file
        if(filename.equals(currentFile))
        {
          // merge is true: if the loader registered a different map under filename, the
          // placeholder installed by setCurrentCache has its entries merged into it before it is
          // adopted.
          setCurrentCache(filename, true);

          if(filename.equals(pendingFile))
            pendingFile = "";
          // Marks the freshly loaded map as changed, so it gets saved on the next trigger.
          lastChangeTime = System.currentTimeMillis();

          broadcastLoaded(filename);

          loadingFile = "";
        }
      }
      else if(LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

        if(mergeAndDelete)
        {
          // A merge source that does not exist is flagged, so mergeCacheFile does not try to load
          // it again.
          markNotFound(AudioCacheService.this, filename);
          return;
        }

        // Only the load tracked in loadingFile produces a generic error.
        if(filename == null || !filename.equals(loadingFile))
          return;

        broadcastError();
        loadingFile = "";
      }
      else if(LOADER_BROADCAST_CANCELLED.equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename == null || !filename.equals(loadingFile))
          return;

        broadcastCancelled(filename);
        loadingFile = "";
      }
      else if(LOADER_BROADCAST_ERROR.equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // Errors while loading a merge source are dropped without any broadcast.
        if(mergeAndDelete)
          return;

        if(filename == null || !filename.equals(loadingFile))
          return;

        broadcastError();
        loadingFile = "";
      }
    }
  }

  /**
   * Sent when a load or a merge has been taken over into the current map.
   */
  final void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Reuses EXTRA_FROM_URI and EXTRA_TO_PATH to carry the item's URI and the path of the deleted
   * file.
   */
  final void broadcastDeleted(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, uri);
    intent.putExtra(EXTRA_TO_PATH, path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * ERROR broadcast with a readable message and the item URI in EXTRA_FILE.
   */
  final void broadcastErrorMessage(String uri, String errorMessage)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    intent.putExtra(EXTRA_FILE, uri);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent for downloads finished for the current file and for those stored through
   * AudioCacheUpdater.
   */
  final void broadcastDownloaded(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, uri);
    intent.putExtra(EXTRA_TO_PATH, path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The argument is put under EXTRA_FILENAME; callers pass cache filenames here.
   */
  final void broadcastCancelled(String uri)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, uri);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * EXTRA_FILE is set to "", so listeners cannot tell which item or file failed.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles AudioCacheUpdater results for downloads stored in a cache file other than the current
   * one. Only keys still listed in pendingDownloads change the counter, so a result for an unknown
   * key never decrements it.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(UPDATER_BROADCAST_SAVED.equals(action))
      {
        String key = intent.getStringExtra(EXTRA_KEY);
        if(key == null || key.length() <= 0)
          return;

        String path = intent.getStringExtra(EXTRA_PATH);

        // The autoplay PendingIntent is fired before the bookkeeping, so playback can start as
        // soon as the file is recorded.
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

        if(autoplay)
        {
          PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
          if(autoplayIntent != null)
          {
            try
            {
              // A cancelled PendingIntent is caught and ignored, which only skips the autoplay.
              autoplayIntent.send();
            }
            catch(PendingIntent.CanceledException ignored)
            {

            }
          }
        }

        if(isPendingDownload(key))
        {
          if(pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          broadcastDownloaded(key, path);
          // Example: with two downloads active, the first result leaves 1 and the second leaves 0,
          // which saves the cache and leaves the foreground.
          --activeDownloads;
          if(activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveCurrentCache();
            // true also removes the download notification.
            stopForeground(true);
          }
        }
        else
          broadcastDownloaded(key, path);
      }
      else if(UPDATER_BROADCAST_CANCELLED.equals(action))
      {
        // A cancelled store sends no broadcast; only the pending set and the counter are updated.
        String key = intent.getStringExtra(EXTRA_KEY);
        if(key != null && key.length() > 0 && isPendingDownload(key))
        {
          if(pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          --activeDownloads;
          if(activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
      else if(UPDATER_BROADCAST_ERROR.equals(action))
      {
        // Errors are handled like cancellations, with no broadcast of their own.
        String key = intent.getStringExtra(EXTRA_KEY);
        if(key != null && key.length() > 0 && isPendingDownload(key))
        {
          if(pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          --activeDownloads;
          if(activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }

    }
  }

  /**
   * Handles FileDownloader broadcasts. matches means the download was started for the current
   * file. Other results are applied to this map only when cacheMap.isDownloaded(uri) holds;
   * completed downloads for another file are also passed to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      //each download carries the cache file it was started for
      String targetFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // cacheMap is dereferenced below without a null check, so this receiver relies on it being
      // registered only while cacheMap is set (onCreate to onDestroy).
      boolean matches = (targetFilename != null && targetFilename.equals(currentFile));

      if(DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
      {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if(uri == null || uri.length() <= 0 || (!matches && !cacheMap.isDownloaded(uri)))
          return;

        String path = intent.getStringExtra(EXTRA_TO_PATH);

        // Also adds the URI to the pending set, so a later result decrements the counter even when
        // matches is false.
        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
        addPendingDownload(uri);

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
      }
      // A plain if rather than else-if; the actions differ, so at most one branch of this chain
      // runs.
      if(DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
      {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if(uri == null || uri.length() <= 0)
          return;

        // The map is updated only here, while the !matches block below runs independently. A
        // download for another file that this map also knows about is therefore recorded in both.
        if(matches || cacheMap.isDownloaded(uri))
        {
          String path = intent.getStringExtra(EXTRA_TO_PATH);

          cacheMap.setCached(uri, true);
          cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

          boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          if(autoplay)
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if(autoplayIntent != null)
            {
              try
              {
                autoplayIntent.send();
              }
              catch(PendingIntent.CanceledException ignored)
              {

              }
            }
          }

          // Computed before the URI is removed from pendingDownloads, because isPendingDownload
          // reads that set.
          boolean decreaseDownloads = (matches || isPendingDownload(uri));

          if(pendingDownloads != null)
          {
            pendingDownloads.remove(uri);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          broadcastDownloaded(uri, path);

          if(decreaseDownloads)
          {
            --activeDownloads;

            if(activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }

        //the download belongs to another cache file, let the updater store it there
        if(!matches)
        {
          // All of the downloader's extras, such as autoplay and its PendingIntent, are copied
          // first. The target file, key and path are then set under the keys that
          // AudioCacheUpdaterReceiver reads back.
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          if(targetFilename != null && targetFilename.length() > 0 && toPath != null && toPath.length() > 0)
          {
            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
            if(intent != null)
              updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, targetFilename);
            updaterIntent.putExtra(EXTRA_KEY, uri);
            updaterIntent.putExtra(EXTRA_PATH, toPath);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
      }
      else if(DOWNLOADER_BROADCAST_PROGRESS.equals(action))
      {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if(uri == null || uri.length() <= 0 || (!matches && !cacheMap.isDownloaded(uri)))
          return;

        // Both values default to 0 when missing, which gives a bar of length zero.
        long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
        long totalDownloaded = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

        String path = intent.getStringExtra(EXTRA_TO_PATH);
        if(path == null)
          path = "";
        else
        {
          // Shows only the file name. For example, "/files/cache/a.mp3" becomes "a.mp3", and a
          // name with no separator stays unchanged.
          int lastSlash = path.lastIndexOf('/');
          if(lastSlash < 0)
            lastSlash = path.lastIndexOf('\\');
          if(lastSlash >= 0)
            path = path.substring(lastSlash + 1);
        }
        // setProgress takes max first and then progress, with a determinate bar; both longs are
        // cast to int.
        Notification notification = createNotificationBuilder().setContentText(path).setProgress((int) totalDownloaded, (int) downloaded, false).build();
        notificationManager.notify(NOTIFICATION_ID, notification);
      }
      else if(DOWNLOADER_BROADCAST_CANCELLED.equals(action))
      {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if(uri == null || uri.length() <= 0 || (!matches && !cacheMap.isDownloaded(uri)))
          return;

        // A cancelled download only updates status and counters; no broadcast is sent.
        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

        boolean decreaseDownloads = (matches || isPendingDownload(uri));

        if(pendingDownloads != null)
        {
          pendingDownloads.remove(uri);
          if(pendingDownloads.isEmpty())
            pendingDownloads = null;
        }

        if(decreaseDownloads)
        {
          --activeDownloads;

          if(activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
      else if(DOWNLOADER_BROADCAST_ERROR.equals(action))
      {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if(uri == null || uri.length() <= 0 || (!matches && !cacheMap.isDownloaded(uri)))
          return;

        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
        // A message from the downloader is forwarded with the item URI; otherwise the generic
        // error with an empty file is sent.
        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if(errorMessage != null && errorMessage.length() > 0)
          broadcastErrorMessage(uri, errorMessage);
        else
          broadcastError();

        boolean decreaseDownloads = (matches || isPendingDownload(uri));

        if(pendingDownloads != null)
        {
          pendingDownloads.remove(uri);
          if(pendingDownloads.isEmpty())
            pendingDownloads = null;
        }

        if(decreaseDownloads)
        {
          --activeDownloads;

          if(activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Expects a non-null filename. It starts AudioCacheLoader with MERGE_AND_DELETE, and
   * AudioCacheLoaderReceiver then merges and deletes that file. Files flagged as not found, and
   * the current file itself, are skipped.
   */
  public final void mergeCacheFile(String filename)
  {
    if(filename.length() <= 0)
      return;

    //files that were already merged are marked as not found
    boolean notFound = false;
    if(filename.length() > 0)
    {
      // The flag is read back under the same key format that markNotFound writes.
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
      if(prefs != null)
        notFound = prefs.getBoolean("notfound_" + filename, false);
    }

    if(notFound)
      return;

    // The current cache is never merged into itself.
    if(!filename.equals(currentFile))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
      startService(intent);
    }
  }

  //--Status list methods ----
  @Override
  public final void setItemCached(String uri, boolean isCached)
  {
    // Does nothing until a map exists; the same holds for the progress and status setters below.
    if(cacheMap != null)
      cacheMap.setCached(uri, isCached);
  }

  /**
   * Requires a non-null filename. The first file is adopted with merge, so entries set before any
   * file was chosen carry over. Switching files saves the old map under its name and then installs
   * the new one without merge.
   */
  @Override
  public final void setCurrentFile(String filename)
  {

    if(filename.length() <= 0)
      return;

    if(cacheMap != null)
    {
      if(filename.equals(currentFile))
        return; //nothing to do
      if(currentFile == null || currentFile.length() <= 0)
      {
        setCurrentCache(filename, true);
        return;
      }
      //schedule a save for the current cache
      AudioCacheService.registerCacheMap(currentFile, cacheMap);
      saveCache(currentFile);
    }
    // Also reached when cacheMap is null, in which case setCurrentCache creates a fresh
    // placeholder.
    setCurrentCache(filename, false);
  }

  /**
   * Plain download, with no overwrite and no autoplay.
   */
  public final boolean queueDownload(String fromURI)
  {
    return downloadAudio(fromURI, false, false, null);
  }

  /**
   * Null-safe for both the URI and the set, which is null when no downloads are pending.
   */
  final boolean isPendingDownload(String uri)
  {
    return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
  }

  /**
   * A second request for the file already loading is ignored. Starting the load of pendingFile
   * clears it, so it is not loaded twice.
   */
  final void startLoading(String filename)
  {
    if(filename != null && filename.length() > 0 && !filename.equals(loadingFile))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      loadingFile = filename;
      startService(intent);
      if(filename.equals(pendingFile))
        pendingFile = "";
    }
  }

  @Override
  public final void setItemProgress(String fromURI, int progressPercent)
  {
    if(cacheMap != null)
      cacheMap.setProgress(fromURI, progressPercent);
  }

  @Override
  public final void setItemStatus(String fromURI, CacheItem.Status status)
  {
    if(cacheMap != null)
      cacheMap.setStatus(fromURI, status);
  }

  /**
   * Returns true when the URI is already pending, already cached on disk (without overwrite), or
   * newly queued. Returns false when there is no map, the URI is empty, or the cache is
   * unavailable.
   */
  public final boolean downloadAudio(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    if(isPendingDownload(fromURI))
      return true;

    if(cacheMap != null && fromURI != null && fromURI.length() > 0)
    {
      String toPath;
      // toPath is assigned inside the condition, and only when the item exists; the file must also
      // really exist on disk to count as cached.
      if(!overwrite && cacheMap.containsItem(fromURI) && new File(toPath = cacheMap.getPath(fromURI)).exists()) //NOTE: Check whether file exists
      {
        // The item is marked READY and its existing path is broadcast, so callers can play it
        // without downloading.
        cacheMap.setStatus(fromURI, CacheItem.Status.READY);
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
        return true;
      }

      if(CachePreferences.isCacheAvailable())
      {
        cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);

        File file = new File(cacheMap.getCacheDirectory());
        // The mkdirs result is not checked; the directory may already exist.
        file.mkdirs();
        toPath = cacheMap.createFilePath(fromURI);

        // The new path is stored in the map before the download starts, so getItemPath already
        // returns it.
        cacheMap.setPath(fromURI, toPath);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromURI));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current file, so FileDownloaderReceiver can tell whether it
        // still belongs to cacheMap after a file switch.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if(autoplayIntent != null)
          intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        intent.putExtra(EXTRA_OVERWRITE, overwrite);

        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html"); //don't accept server error messages
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimes);

        // The counter is raised and the service enters the foreground before the downloader
        // starts, so an early result finds a count of at least one.
        Notification notification = createNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(NOTIFICATION_ID, notification);
        startService(intent);

        // Added after starting; the DOWNLOADING broadcast adds the same URI again without creating
        // a duplicate.
        addPendingDownload(fromURI);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true for any URI known to the map, even when its path is empty. An existing file is
   * deleted asynchronously, and the callback updates status and broadcasts; a missing file is
   * marked uncached at once.
   */
  public final boolean deleteCachedFile(String uri)
  {
    if(cacheMap != null && uri != null && uri.length() > 0 && CachePreferences.isCacheAvailable() && cacheMap.containsItem(uri))
    {
      final String path = cacheMap.getPath(uri);
      if(path != null && path.length() > 0)
      {
        if(new File(path).exists())
        {
          new FileDeleteTask(result -> {
            if(result)
            {
              cacheMap.setCached(uri, false);
              cacheMap.setStatus(uri, CacheItem.Status.READY);
              broadcastDeleted(uri, path);
            }
            else
            {
              String errorMessage = getString(R.string.unable_to_delete_file, path);
              broadcastErrorMessage(uri, errorMessage);
            }
          }).execute(path);
          return true;
        }
        else
        {
          cacheMap.setCached(uri, false);
          cacheMap.setStatus(uri, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as
   * DOWNLOADER_BROADCAST_CANCELLED, which updates status and counters.
   */
  public final void cancelDownload(String fromURI)
  {
    if(cacheMap != null && fromURI != null && fromURI.length() > 0)
    {
      CacheItem.Status status = cacheMap.getStatus(fromURI);
      if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
      {
        Intent downloaderIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
        downloaderIntent.putExtra(EXTRA_FROM_URI, fromURI);
        downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        startService(downloaderIntent);
      }
    }
  }

  /**
   * Fallbacks when no map exists: CacheItem.empty(), false, false and "" respectively.
   */
  public final CacheItem getCacheItem(String fromURI)
  {
    return (cacheMap != null) ? cacheMap.getItem(fromURI) : CacheItem.empty();
  }

  public final boolean isDownloaded(String fromURI)
  {
    return (cacheMap != null) && cacheMap.isDownloaded(fromURI);
  }

  public final boolean hasItem(String fromURI)
  {
    return (cacheMap != null) && cacheMap.containsItem(fromURI);
  }

  public final String getItemPath(String fromURI)
  {
    return (cacheMap != null) ? cacheMap.getPath(fromURI) : "";
  }

  /**
   * A new ServiceBinder wrapping this instance is created for every bind.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must be set before any receiver is registered or any broadcast helper runs.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // Low importance, hidden on the lock screen, with no badge, lights or vibration, so download
      // progress stays quiet.
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A null or EMPTY map is replaced, so the receivers and public methods always start with a map
    // of their own.
    if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(mapListener);

    cacheMap.statusListener = itemListener;

    // Each receiver is created and registered only if its field is still null, so it is registered
    // once per instance.
    if(downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
      filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
      filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
      filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
      filter.addAction(DOWNLOADER_BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if(saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
      filter.addAction(SAVER_BROADCAST_CANCELLED);
      filter.addAction(SAVER_BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(saverReceiver, filter);

        // Clears any save recorded before registration, so no stale name blocks new saves.
        savingFile = "";
      }
    }

    if(loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
      filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
      filter.addAction(LOADER_BROADCAST_CANCELLED);
      filter.addAction(LOADER_BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);

        loadingFile = "";
      }
    }

    if(updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
      filter.addAction(UPDATER_BROADCAST_CANCELLED);
      filter.addAction(UPDATER_BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null)
      {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

//--Local Receivers
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Receiver fields; non-null while registered, set back to null in onDestroy.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  @Override
  public void onDestroy()
  {
    // Receivers are unregistered before the final save, so the result of that save is not handled
    // by this instance.
    if(downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if(loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if(updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveCurrentCache();
    if(cacheMap != null)
    {
      // The map may stay reachable through the static registry, so its listeners are cleared to
      // stop callbacks into the destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Dispatches on the action. An empty filename falls back to currentFile. ACTION_START and
    // ACTION_SET_ITEM do nothing.
    String action = intent.getAction();
    if(!action.equals(ACTION_START))
    {
      String filename;
      if(action.equals(ACTION_SAVE_CACHE))
      {
        filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
          filename = currentFile;
        // With ONLY_IF_CHANGED set, the save is skipped unless isCacheModified is true.
        boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
        if(!onlyIfChanged || isCacheModified())
          saveCache(filename);
      }
      else if(action.equals(ACTION_LOAD_CACHE))
      {
        filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
          filename = currentFile;
        startLoading(filename);
      }
      else if(!action.equals(ACTION_SET_ITEM))
      {
        if(action.equals(ACTION_DOWNLOAD))
        {
          String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
          boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
          boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
          PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
          downloadAudio(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(ACTION_DELETE))
        {
          String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
          deleteCachedFile(fromURI);
        }
      }
    }

    // START_NOT_STICKY: the system does not recreate the service after killing it unless new start
    // intents arrive.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Returning true makes the system call onRebind when a client binds again later.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }
}
