/*
 * Keeps, for each audio uri, a cache entry with a path, a cached flag, a status and a progress
 * value. The entries live in a LinkedHashMap guarded by the map's own lock, so they keep the order
 * in which they were first added. Setters create a missing entry through obtain, while getters
 * fall back to CacheItem.empty() and never add one. mergeFrom folds another map into this one and
 * deletes the files that lose their entry, reporting each one through the DeleteListener. write
 * and read turn the map into a versioned binary record and back.
 */
package com.briritra.hazemsadeer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

//Maps each audio uri to its cache entry; written to and read from a cache file by the saver and loader
public class AudioCacheMap
{
  /**
   * Called once for each deleted orphan file, with its uri, its path and the boolean result of the
   * deletion.
   */
  public interface DeleteListener
  {
    void onDeleted(String uri, String path, boolean result);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * read rejects any stream whose leading int differs from this value, so a change to the record
   * layout in write needs a new value.
   */
  private static final int FORMAT_VERSION = 1;

  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public DeleteListener deleteListener;
  public ServiceHolder.StatusListener statusListener;

  public AudioCacheMap(DeleteListener deleteListener)
  {
    this.deleteListener = deleteListener;
  }

  /**
   * Callers must hold the map's lock. Returns the existing entry, or adds and returns a new one,
   * so a setter on an unknown uri creates its entry.
   */
  private CacheItem obtain(String uri)
  {
    CacheItem item = items.get(uri);
    if(item == null)
    {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  public synchronized boolean containsItem(String uri)
  {
    return uri != null && items.containsKey(uri);
  }

  //Listed in the map, whatever its status
  public synchronized boolean isDownloaded(String uri)
  {
    return containsItem(uri);
  }

  /**
   * An unknown or null uri gets CacheItem.empty() instead of null and is not added, so getStatus
   * and getPath can read its fields without a null check.
   */
  public synchronized CacheItem getItem(String uri)
  {
    CacheItem item = (uri != null) ? items.get(uri) : null;
    return (item != null) ? item : CacheItem.empty();
  }

  /**
   * The status is set under the lock, but the listener runs after the lock is released, on the
   * caller's thread, so a listener may call back into the map. Reading the field into a local once
   * means a concurrent reassignment cannot null it between the check and the call.
   */
  public void setStatus(String uri, CacheItem.Status status)
  {
    if(uri == null)
      return;
    synchronized(this)
    {
      obtain(uri).status = status;
    }
    ServiceHolder.StatusListener listener = statusListener;
    if(listener != null)
      listener.onStatusChanged(uri, status);
  }

  public synchronized CacheItem.Status getStatus(String uri)
  {
    return getItem(uri).status;
  }

  public synchronized void setCached(String uri, boolean cached)
  {
    if(uri != null)
      obtain(uri).cached = cached;
  }

  public synchronized void setProgress(String uri, int progressPercent)
  {
    if(uri != null)
      obtain(uri).progress = progressPercent;
  }

  public synchronized String getPath(String uri)
  {
    return getItem(uri).path;
  }

  public synchronized void setPath(String uri, String path)
  {
    if(uri != null)
      obtain(uri).path = (path != null) ? path : "";
  }

  public String getCacheDirectory()
  {
    File dir = CachePreferences.getCacheDirectory();
    // An empty string when CachePreferences gives no directory.
    return (dir != null) ? dir.getAbsolutePath() : "";
  }

  //The same uri always gives the same file name; the uri's extension is kept
  public String createFilePath(String uri)
  {
    String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
    String last = uri.substring(uri.lastIndexOf('/') + 1);
    int query = last.indexOf('?');
    if(query >= 0)
      last = last.substring(0, query);
    int dot = last.lastIndexOf('.');
    if(dot >= 0 && last.length() - dot <= 6)
      name += last.substring(dot);
    return new File(getCacheDirectory(), name).getAbsolutePath();
  }

  /**
   * Copies the other map's entries into this one; the other map wins. An entry without a path
   * only brings its status and progress. A file that an entry of this map no longer points to is
   * deleted, and the result reported to the delete listener.
   */
  public void mergeFrom(AudioCacheMap other)
  {
    Map<String, CacheItem> others;
    synchronized(other)
    {
      // Snapshot of the other map, taken under its lock only. That lock is released before this
      // map's lock is taken, so the two are never held together.
      others = new LinkedHashMap<>();
      for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
        others.put(entry.getKey(), entry.getValue().copy());
    }
    List<String[]> orphans = new ArrayList<>();
    synchronized(this)
    {
      for(Map.Entry<String, CacheItem> entry : others.entrySet())
      {
        CacheItem theirs = entry.getValue();
        CacheItem mine = items.get(entry.getKey());
        // An entry of theirs without a path only updates the status and progress of ours, keeping
        // our path and cached flag. If we have no entry, theirs falls through and is added as is.
        if(mine != null && theirs.path.length() <= 0)
        {
          mine.status = theirs.status;
          mine.progress = theirs.progress;
          continue;
        }
        // Example: ours points to "/c/a.mp3" and theirs to "/c/b.mp3", so "/c/a.mp3" is queued as
        // an orphan and their entry replaces ours. Equal paths queue nothing.
        if(mine != null && mine.path.length() > 0 && !mine.path.equals(theirs.path))
          orphans.add(new String[] {entry.getKey(), mine.path});
        items.put(entry.getKey(), theirs);
      }
    }
    // Deletions run after the lock is released, and only for files that still exist.
    // deleteListener is read when each task reports, so a listener set after the merge still gets
    // the result.
    for(String[] orphan : orphans)
    {
      if(new File(orphan[1]).exists())
      {
        new FileDeleteTask(result -> {
          DeleteListener listener = deleteListener;
          if(listener != null)
            listener.onDeleted(orphan[0], orphan[1], result);
        }).execute(orphan[1]);
      }
    }
  }

  /**
   * Layout: an int version, an int entry count, then for each entry the uri, the path, the cached
   * flag and the status name; progress is not stored. Holding the lock keeps the count in step
   * with the entries written. writeUTF throws for a string over 65535 encoded bytes.
   */
  synchronized void write(OutputStream stream) throws IOException
  {
    DataOutputStream out = new DataOutputStream(stream);
    out.writeInt(FORMAT_VERSION);
    out.writeInt(items.size());
    for(Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.path);
      out.writeBoolean(item.cached);
      out.writeUTF(item.status.name());
    }
    out.flush();
  }

  static AudioCacheMap read(InputStream stream) throws IOException
  {
    DataInputStream in = new DataInputStream(stream);
    if(in.readInt() != FORMAT_VERSION)
      throw new IOException("Unknown cache file format");
    AudioCacheMap map = new AudioCacheMap(null);
    // A count of zero or below reads no entries. A repeated uri reuses its entry, so the later
    // record wins.
    for(int n = in.readInt(); n > 0; --n)
    {
      CacheItem item = map.obtain(in.readUTF());
      item.path = in.readUTF();
      item.cached = in.readBoolean();
      // An unknown status name becomes an IOException, so callers handle a corrupt file through a
      // single exception type.
      try
      {
        item.status = CacheItem.Status.valueOf(in.readUTF());
      }
      catch(IllegalArgumentException e)
      {
        throw new IOException(e);
      }
    }
    return map;
  }
}
