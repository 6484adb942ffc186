package com.teltario.photoframe.picker;

import android.os.Handler;
import android.os.Message;

class LoaderCallback
  implements Handler.Callback
{
  final ThumbnailLoader owner;

  LoaderCallback(ThumbnailLoader paramThumbnailLoader)
  {
    this.owner = paramThumbnailLoader;
  }

  /**
   * Runs on the handler's thread. What 0 carries a finished LoadRequest and what 1 restarts the
   * worker. Other codes return false so Handler falls back to its own handleMessage.
   */
  public boolean handleMessage(Message paramMessage)
  {
    boolean isOk = true;
    CacheEntry localCacheEntry;
    switch (paramMessage.what)
    {
    default:
      isOk = false;
      break;
    case 0:
      LoadRequest localLoadRequest = (LoadRequest)paramMessage.obj;
      // Only apply the bitmap if the view still shows the same file
      if (((String)localLoadRequest.target.getTag()).equals(localLoadRequest.file.getAbsolutePath()))
      {
        synchronized (ThumbnailLoader.class)
        {
          // Cached under the file path with the file's lastModified read at this moment.
          localCacheEntry = new CacheEntry(this.owner, localLoadRequest.bitmap, localLoadRequest.file.lastModified());
          this.owner.cache.put(localLoadRequest.file.getAbsolutePath(), localCacheEntry);
        }
        localLoadRequest.target.setImageBitmap(localLoadRequest.bitmap);
      }
      break;
    case 1:
      synchronized (this.owner.lock)
      {
        // The worker reference is cleared before startWorker, under the same lock the worker uses
        // to end itself.
        this.owner.worker = null;
        this.owner.startWorker();
      }
    }
    return isOk;
  }
}
