/*
 * AsyncTask deleting each given path off the main thread, then passing one combined result to an
 * optional listener on the main thread.
 */
package com.briritra.hazemsadeer;

import android.os.AsyncTask;

import java.io.File;

//Deletes a file in the background and reports on the main thread whether it is gone
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface Listener
  {
    void onFileDeleted(boolean result);
  }

  private final Listener listener;

  public FileDeleteTask(Listener listener)
  {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean result = true;
    // &= does not short-circuit, so every path is tried; the result is true only if all were
    // deleted, and true for no paths at all.
    for(String path : paths)
      result &= new File(path).delete();
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    if(listener != null)
      listener.onFileDeleted(result);
  }
}
