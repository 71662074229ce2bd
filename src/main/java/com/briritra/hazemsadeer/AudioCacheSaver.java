/*
 * Saves a registered cache map to a file in the app's files folder. It does this either directly
 * through save, which the updater also uses, or as a job that looks the map up by the file name in
 * the intent and replies with a SAVED or ERROR broadcast.
 */
package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

//Writes the cache map registered under FILENAME to that file in the app's files folder
public class AudioCacheSaver extends CacheJobService
{
  private static final String BROADCAST_SAVED = "com.briritra.hazemsadeer.AudioCacheSaver.broadcast.SAVED";
  private static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheSaver.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.briritra.hazemsadeer.extra.FILENAME";

  private static final Object FILE_LOCK = new Object();

  public AudioCacheSaver()
  {
    super(true);
  }

  //One writer at a time, whichever service writes
  static void save(Context context, String filename, AudioCacheMap map) throws IOException
  {
    // FILE_LOCK is static, so saves of any file from any thread run one after another. AtomicFile
    // writes to a new file that finishWrite puts in place and failWrite discards, so a reader sees
    // either the old or the new content whole.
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

  @Override
  Runnable takeJob(Intent intent)
  {
    String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
    return () -> {
      // The reply carries only FILENAME
      Intent reply = new Intent(BROADCAST_SAVED);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.putExtra(EXTRA_FILENAME, filename);
      // The map is looked up when the job runs, not when it is taken. A name with no registered
      // map ends as an IOException.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      replyAfter(reply, BROADCAST_ERROR, () -> {
        if(map == null)
          throw new IOException("No cache map for " + filename);
        save(this, filename, map);
      });
    };
  }
}
