/*
 * A mutable record of one cache entry; copy builds a separate entry holding the same four values,
 * so changing the copy leaves the original alone.
 */
package com.briritra.hazemsadeer;

//One entry of the audio cache map: where the downloaded file lies, whether it is cached, and its status
public class CacheItem
{
  public enum Status
  {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
  }

  public String path = "";
  public boolean cached;
  public Status status = Status.NONE;
  public int progress;

  /**
   * Same as plain construction: empty path, not cached, NONE and progress 0.
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }

  CacheItem copy()
  {
    CacheItem item = new CacheItem();
    item.path = path;
    item.cached = cached;
    item.status = status;
    item.progress = progress;
    return item;
  }
}
