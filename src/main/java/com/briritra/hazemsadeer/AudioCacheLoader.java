/*
 * Turns each intent that CacheJobService passes to takeJob into a job, with BROADCAST_ERROR handed
 * to replyAfter as its error action. The job loads a saved AudioCacheMap and registers it with
 * AudioCacheService under its filename. The reply's action tells the outcome: LOADED on success,
 * FILE_NOT_FOUND when there is no file or no name.
 */
package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

//Reads the cache file FILENAME from the app's files folder and registers the map under that name
public class AudioCacheLoader extends CacheJobService
{
  private static final String BROADCAST_LOADED = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.LOADED";
  private static final String BROADCAST_FILE_NOT_FOUND = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.AudioCacheLoader.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.briritra.hazemsadeer.extra.FILENAME";

  public AudioCacheLoader()
  {
    super(false);
  }

  /**
   * AtomicFile.openRead restores a leftover backup in place of the base file before reading.
   * try-with-resources closes the stream even when AudioCacheMap.read throws.
   */
  static AudioCacheMap load(Context context, String filename) throws IOException
  {
    try(FileInputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead())
    {
      return AudioCacheMap.read(in);
    }
  }

  @Override
  Runnable takeJob(Intent intent)
  {
    // A null intent gives no job.
    if(intent == null)
      return null;
    // The filename is read now, when the job is taken, and the lambda captures it for the later
    // run.
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    return () -> {
      // The reply echoes the request's extras: FILENAME and MERGE_AND_DELETE
      Intent reply = replyIntent(intent, BROADCAST_LOADED);
      replyAfter(reply, BROADCAST_ERROR, () -> {
        try
        {
          // A missing or empty name is treated as a missing file, so it replies FILE_NOT_FOUND
          // rather than ERROR.
          if(filename == null || filename.length() <= 0)
            throw new FileNotFoundException("No cache filename");
          AudioCacheMap map = load(this, filename);
          AudioCacheService.registerCacheMap(filename, map);
        }
        catch(FileNotFoundException e)
        {
          // Only the action changes; the extras copied from the request stay on the reply.
          reply.setAction(BROADCAST_FILE_NOT_FOUND);
        }
      });
    };
  }
}
