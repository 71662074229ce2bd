/*
 * Declares how a client reports per-item cache state (cached flag, progress, status) and the
 * current file, with a listener for status changes.
 */
package com.briritra.hazemsadeer;

//What a client may change in the audio cache service's current map
public interface ServiceHolder
{
  interface StatusListener
  {
    void onStatusChanged(String uri, CacheItem.Status status);
  }

  void setItemCached(String uri, boolean isCached);

  void setCurrentFile(String filename);

  void setItemProgress(String uri, int progressPercent);

  void setItemStatus(String uri, CacheItem.Status status);
}
