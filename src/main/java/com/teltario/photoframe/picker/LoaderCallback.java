/*
 * Handles messages posted to the thumbnail loader's handler. Message 0 carries a finished
 * LoadRequest: its bitmap is cached under the file path and shown in the target view. Message 1
 * clears the owner's worker reference and asks the owner to start a new worker.
 */
package com.teltario.photoframe.picker;

import android.os.Handler;
import android.os.Message;

class LoaderCallback
  implements Handler.Callback
{
  final ThumbnailLoader owner;

  LoaderCallback(ThumbnailLoader owner)
  {
    this.owner = owner;
  }

  public boolean handleMessage(Message message)
  {
    boolean isOk = true;
    CacheEntry entry;
    switch (message.what)
    {
    // Returning false for unknown codes tells the Handler the message was not consumed.
    default:
      isOk = false;
      break;
    case 0:
      LoadRequest request = (LoadRequest)message.obj;
      // Only apply the bitmap if the view still shows the same file
      if (((String)request.target.getTag()).equals(request.file.getAbsolutePath()))
      {
        // The cache is guarded by the ThumbnailLoader class monitor, not by owner.lock.
        synchronized (ThumbnailLoader.class)
        {
          entry = new CacheEntry(this.owner, request.bitmap, request.file.lastModified());
          this.owner.cache.put(request.file.getAbsolutePath(), entry);
        }
        request.target.setImageBitmap(request.bitmap);
      }
      break;
    case 1:
      // owner.lock is the same lock ThumbnailWorker holds when it finds the queue empty and clears
      // worker.
      synchronized (this.owner.lock)
      {
        this.owner.worker = null;
        this.owner.startWorker();
      }
    }
    return isOk;
  }
}
