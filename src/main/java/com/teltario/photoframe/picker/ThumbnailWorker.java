/*
 * Runs on a background thread and drains the loader's request queue until it is empty. For each
 * request it reuses the stored thumbnail while its recorded modification time still matches the
 * file. Otherwise it decodes the file with a 320 by 320 target, falls back to a second decoder
 * when that gives nothing, and stores the result as PNG. Each request that ends with a bitmap is
 * posted to the owner's handler as message 0, for LoaderCallback to show. Finding the queue empty
 * clears owner.worker inside the same locked block that takes requests.
 */
package com.teltario.photoframe.picker;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

class ThumbnailWorker
  implements Runnable
{
  final ThumbnailLoader owner;
  private RequestQueue queue;

  public ThumbnailWorker(ThumbnailLoader owner, RequestQueue queue)
  {
    this.owner = owner;
    this.queue = queue;
  }

  public void run()
  {
    while (true)
    {
      LoadRequest localLoadRequest;
      CachedThumbnail localCachedThumbnail;
      Bitmap localBitmap;
      ByteArrayOutputStream localByteArrayOutputStream;
      byte[] arrayOfByte;
      synchronized (this.owner.lock)
      {
        // Only the empty check, clearing worker and take run under owner.lock; the decoding and
        // storage work below runs outside it.
        if (this.queue.isEmpty())
        {
          this.owner.worker = null;
          return;
        }
        localLoadRequest = this.queue.take();
      }
      localCachedThumbnail = ThumbnailStore.loadThumbnail(this.owner.resolver, localLoadRequest.file.getAbsolutePath());
      // Regenerate the thumbnail when none is stored or the file changed since it was stored
      if ((localCachedThumbnail.bitmap == null) || (localCachedThumbnail.modifyTime != localLoadRequest.file.lastModified()))
      {
        localBitmap = this.owner.decodeSampledFile(localLoadRequest.file.getAbsolutePath(), 320, 320, false);
        if (localBitmap != null)
        {
          localLoadRequest.bitmap = localBitmap;
          try
          {
            localByteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument. The bytes are saved with
            // the file's current modification time, which the next lookup for this path compares
            // against.
            localBitmap.compress(Bitmap.CompressFormat.PNG, 100, localByteArrayOutputStream);
            arrayOfByte = localByteArrayOutputStream.toByteArray();
            localByteArrayOutputStream.close();
            ThumbnailStore.saveThumbnail(this.owner.resolver, localLoadRequest.file.getAbsolutePath(), arrayOfByte, localLoadRequest.file.lastModified());
          }
          catch (Exception localException)
          {
            Log.e("ItemIcon", "Save bitmap error:" + localException);
          }
        }
        else
        {
          Log.d("ItemIcon", "Fail to generate thumbnail, use default icon");
          // Same target size and storage steps as the first attempt, using the owner's other
          // decoder.
          Bitmap localBitmap2 = this.owner.decodeSampledBytes(localLoadRequest.file.getAbsolutePath(), 320, 320);
          if (localBitmap2 != null)
          {
            localLoadRequest.bitmap = localBitmap2;
            try
            {
              ByteArrayOutputStream localByteArrayOutputStream2 = new ByteArrayOutputStream();
              localBitmap2.compress(Bitmap.CompressFormat.PNG, 100, localByteArrayOutputStream2);
              byte[] arrayOfByte2 = localByteArrayOutputStream2.toByteArray();
              localByteArrayOutputStream2.close();
              ThumbnailStore.saveThumbnail(this.owner.resolver, localLoadRequest.file.getAbsolutePath(), arrayOfByte2, localLoadRequest.file.lastModified());
            }
            catch (Exception localException2)
            {
              Log.e("ItemIcon", "Save bitmap error:" + localException2);
            }
          }
        }
      }
      else
      {
        localLoadRequest.bitmap = localCachedThumbnail.bitmap;
      }
      // When both decoders return null no message is sent, so the view keeps its loading
      // placeholder.
      if (localLoadRequest.bitmap != null)
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(0, localLoadRequest));
    }
  }
}
