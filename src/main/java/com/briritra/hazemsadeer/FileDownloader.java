/*
 * A CacheJobService without a foreground notification that fetches URLs over HttpURLConnection
 * into a .part file beside the target and renames it once complete. takeJob, on the main thread,
 * records each uri in queued and turns cancel requests into entries of cancelled. The worker's
 * download checks that set before starting and before each write. Every step is reported as a
 * local broadcast that carries the request's extras.
 */
package com.briritra.hazemsadeer;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//Downloads FROM_URI to TO_PATH, one request after the other; a CANCEL request stops the uri's queued or running download
public class FileDownloader extends CacheJobService
{
  private static final String ACTION_CANCEL = "com.briritra.hazemsadeer.FileDownloader.action.CANCEL";
  private static final String BROADCAST_DOWNLOADED = "com.briritra.hazemsadeer.FileDownloader.broadcast.DOWNLOADED";
  private static final String BROADCAST_DOWNLOADING = "com.briritra.hazemsadeer.FileDownloader.broadcast.DOWNLOADING";
  private static final String BROADCAST_PROGRESS = "com.briritra.hazemsadeer.FileDownloader.broadcast.PROGRESS";
  private static final String BROADCAST_CANCELLED = "com.briritra.hazemsadeer.FileDownloader.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR = "com.briritra.hazemsadeer.FileDownloader.broadcast.ERROR";

  private static final String EXTRA_FROM_URI = "com.briritra.hazemsadeer.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.briritra.hazemsadeer.extra.TO_PATH";
  private static final String EXTRA_OVERWRITE = "com.briritra.hazemsadeer.extra.OVERWRITE";
  private static final String EXTRA_ACCEPT_HEADER = "com.briritra.hazemsadeer.extra.ACCEPT_HEADER";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.briritra.hazemsadeer.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES = "com.briritra.hazemsadeer.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.briritra.hazemsadeer.extra.TOTAL_BYTES";

  private static final long PROGRESS_INTERVAL_MS = 500;

  /**
   * Uris with a job handed to the executor; concurrent sets because the main thread adds while the
   * worker removes.
   */
  private final Set<String> queued = ConcurrentHashMap.newKeySet();
  private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

  public FileDownloader()
  {
    super(false);
  }

  @Override
  Runnable takeJob(Intent intent)
  {
    String uri = (intent != null) ? intent.getStringExtra(EXTRA_FROM_URI) : null;
    // A null intent (a restart) or an empty uri gives no job and no reply, and a cancel for a uri
    // that is not queued is dropped.
    if(uri == null || uri.length() <= 0 || ACTION_CANCEL.equals(intent.getAction()))
    {
      // The running download sees the flag before its next write
      if(uri != null && queued.contains(uri))
        cancelled.add(uri);
      return null;
    }

    queued.add(uri);
    // Both marks are cleared once the job ends, so a later request for the same uri starts fresh.
    return () -> {
      download(intent, uri);
      queued.remove(uri);
      cancelled.remove(uri);
    };
  }

  @Override
  public void onDestroy()
  {
    // Marks every queued uri cancelled before the executor is shut down. Jobs already submitted
    // still run, but a running download stops before its next write and a waiting one replies
    // CANCELLED without connecting.
    cancelled.addAll(queued);
    super.onDestroy();
  }

  private void download(Intent request, String uri)
  {
    if(cancelled.contains(uri))
    {
      reply(request, BROADCAST_CANCELLED);
      return;
    }
    String toPath = request.getStringExtra(EXTRA_TO_PATH);
    if(toPath == null || toPath.length() <= 0)
    {
      replyError(request, "No path to download " + uri + " to");
      return;
    }
    File file = new File(toPath);
    // DOWNLOADING goes out even for a file that already exists, so listeners then see DOWNLOADING
    // followed directly by DOWNLOADED.
    reply(request, BROADCAST_DOWNLOADING);
    if(file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false))
    {
      reply(request, BROADCAST_DOWNLOADED);
      return;
    }

    // Data goes to toPath plus .part first, so an interrupted download never leaves a partial file
    // under the real name.
    File partFile = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      if(accept != null && accept.length() > 0)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      // Only 2xx answers are downloaded; e.g. a 404 replies ERROR with the status code and
      // message.
      if(code < 200 || code >= 300)
      {
        replyError(request, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      String mimeType = connection.getContentType();
      // Parameters are stripped and case folded: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
      // the refused list must hold lower-case bare types.
      if(mimeType != null)
        mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
      ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if(mimeType != null && refused != null && refused.contains(mimeType))
      {
        replyError(request, "Unacceptable content type " + mimeType);
        return;
      }

      // An unknown length (-1) becomes 0, which PROGRESS receivers get as the total.
      long total = Math.max(connection.getContentLengthLong(), 0);
      long done = 0;
      long lastProgress = 0;
      byte[] buffer = new byte[16384];
      try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
      {
        int n;
        while((n = in.read(buffer)) >= 0)
        {
          // Checked after each read, so a cancel drops at most the chunk just read; the partial
          // file is deleted below, once the stream has been closed.
          if(cancelled.contains(uri))
            break;
          out.write(buffer, 0, n);
          done += n;
          long now = System.currentTimeMillis();
          // lastProgress starts at 0, so the first chunk always sends a progress broadcast; after
          // that at most one goes out every 500 ms.
          if(now - lastProgress >= PROGRESS_INTERVAL_MS)
          {
            lastProgress = now;
            Intent progress = replyIntent(request, BROADCAST_PROGRESS);
            progress.putExtra(EXTRA_PROGRESS_BYTES, done);
            progress.putExtra(EXTRA_TOTAL_BYTES, total);
            send(progress);
          }
        }
      }
      if(cancelled.contains(uri))
      {
        partFile.delete();
        reply(request, BROADCAST_CANCELLED);
        return;
      }
      // If renaming over the target fails, the target is deleted and the rename retried once; a
      // second failure turns into an error reply with the part file removed.
      if(!partFile.renameTo(file))
      {
        file.delete();
        if(!partFile.renameTo(file))
          throw new IOException("Unable to write " + toPath);
      }
      reply(request, BROADCAST_DOWNLOADED);
    }
    catch(IOException | RuntimeException e)
    {
      partFile.delete();
      replyError(request, e.toString());
    }
    finally
    {
      if(connection != null)
        connection.disconnect();
    }
  }

  private void reply(Intent request, String action)
  {
    send(replyIntent(request, action));
  }

  private void replyError(Intent request, String message)
  {
    Intent intent = replyIntent(request, BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    send(intent);
  }
}
