/*
 * Loads album thumbnails off the UI thread, with a cache keyed by absolute path. loadInto serves a
 * cached bitmap at once when its stored time equals the file's lastModified; otherwise it queues a
 * LoadRequest and starts one worker thread, both under lock. The worker runs a ThumbnailWorker
 * over the shared queue, and the handler wraps a LoaderCallback on the constructing thread's
 * looper. The decode helpers shrink images by powers of two to fit a target size and then apply
 * the EXIF rotation.
 */
package com.teltario.photoframe.picker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

public class ThumbnailLoader
{

    private RequestQueue queue;
    private Context context;
    ContentResolver resolver;
    /**
     * A ThumbnailCache built access-ordered with an initial capacity of 32, mapping absolute paths
     * to CacheEntry values; because it is access-ordered, every get also marks its entry as
     * recently used.
     */
    LinkedHashMap cache;
    /**
     * Null until the first cache miss and never reset here, so startWorker creates at most one
     * thread.
     */
    Thread worker;
    /**
     * Created in the constructor, so it is bound to that thread's Looper; a thread without a
     * Looper cannot construct this loader.
     */
    Handler handler;
    /**
     * Guards enqueueing on the shared queue together with the worker check in startWorker.
     */
    final Object lock;

    public ThumbnailLoader(Context appContext)
    {
        super();
    	worker = null;
        lock = new Object();
        handler = new Handler(new LoaderCallback(this));
        queue = new RequestQueue(this);
        context = appContext;
        resolver = context.getContentResolver();
        cache = new ThumbnailCache(this, 32, 0.75F, true);
    }

    // Maps an EXIF orientation value to a rotation in degrees.
    private static int exifToDegrees(int orientation)
    {
        int degrees;
        if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
            degrees = 90;
        else
        if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
            degrees = 180;
        else
        if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
            degrees = 270;
        else
            degrees = 0;
        return degrees;
    }

    /**
     * An IOException is logged and leaves the result at 0, so an unreadable file is treated as
     * upright.
     */
    public static int readExifRotation(String s)
    {
        int rotation = 0;
        try
        {
            ExifInterface exifinterface = new ExifInterface(s);
            int orientation = exifinterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rotation = exifToDegrees(orientation);
        }
        catch(IOException ioexception)
        {
            Log.e("ItemIcon", "Error checking exif", ioexception);
        }
        return rotation;
    }

    /**
     * loadInto calls this while holding lock, which keeps the null check and the assignment
     * together.
     */
    final void startWorker()
    {
        if(worker == null)
        {
            worker = new Thread(new ThumbnailWorker(this, queue));
            worker.setName("Icon-Thread");
            worker.setPriority(Thread.NORM_PRIORITY);
            worker.start();
        }
    }

   
   /**
    * Reads the whole file into a buffer sized by file.length(), so a 3,000,000-byte file needs a
    * 3,000,000-byte array. The halving loop compares outHeight against width and outWidth against
    * height. For outWidth 4000, outHeight 3000 and a 500 by 500 target, it goes to 2000/1500 with
    * a sample size of 2, then 1000/750 with 4, then 500/375 with 8, and stops at 8.
    */
   public Bitmap decodeSampledBytes(String path, int width, int height) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        byte[] buff;

        File file = new File(path);
        buff = new byte[(int) file.length()];
        try {
            fis = new FileInputStream(file);
            fis.read(buff);
        } catch (IOException e) {
            Log.e("ItemIcon", "Fail to read file:" + path);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e1) {
                }
            }
        }

        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inInputShareable = true;

        // With inJustDecodeBounds set, the decode fills only outWidth and outHeight and returns
        // null.
        bitmapOptions.inJustDecodeBounds = true;
        // RGB_565 stores 2 bytes per pixel with no alpha, which halves memory compared with
        // ARGB_8888.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length,
                bitmapOptions);
        bitmapOptions.inSampleSize = 1;

        while (bitmapOptions.outHeight > width
                || bitmapOptions.outWidth > height) {
            bitmapOptions.outHeight = bitmapOptions.outHeight / 2;
            bitmapOptions.outWidth = bitmapOptions.outWidth / 2;
            bitmapOptions.inSampleSize *= 2;
        }
        if (bitmapOptions.inSampleSize != 1) {
            bitmapOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length,
                    bitmapOptions);
        }

        // Try to read exif rotation. If it's not 0, then rotate the bitmap.
        int orientation = readExifRotation(path);
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            // bitmap is still null here when no downsampling was done, so the full image is
            // decoded before rotating.
            if (null == bitmap) {
                bitmap = BitmapFactory.decodeByteArray(buff, 0,
                        buff.length);
            }
            // createBitmap can hand back its source when nothing changes, so the source is
            // recycled only when a new bitmap came back.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }

        return bitmap;
    }

    /**
     * A file BitmapFactory cannot read leaves the bounds at zero or below, and the null bounds
     * result is returned. The loop runs while the sample size is at most 16, so the sample size
     * ends at most at 32. For example, a 4000 by 3000 image with a 500 by 500 target ends at 8,
     * with bounds of 500 by 375.
     */
    public Bitmap decodeSampledFile(String path, int width, int height,
            boolean cropNeeded) {
        // Option to decode bitmap from file
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inInputShareable = true;

        bitmapOptions.inJustDecodeBounds = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, bitmapOptions);

        if (bitmapOptions.outHeight <= 0 || bitmapOptions.outWidth <= 0) {
            return bitmap;
        }

        final int maxSampleSize = 16;
        final int outHeight = bitmapOptions.outHeight;
        final int outWidth = bitmapOptions.outWidth;
        bitmapOptions.inSampleSize = 1;

        while ((bitmapOptions.outWidth > width
                || bitmapOptions.outHeight > height)
                && bitmapOptions.inSampleSize <= maxSampleSize) {
            bitmapOptions.outWidth /= 2;
            bitmapOptions.outHeight /= 2;
            bitmapOptions.inSampleSize *= 2;
        }
        bitmap = BitmapFactory.decodeFile(path, bitmapOptions);

        if (bitmapOptions.inSampleSize > 1
                && (bitmapOptions.outWidth == outWidth || bitmapOptions.outHeight == outHeight)) {
            return bitmap;
        }
        bitmapOptions.inJustDecodeBounds = false;
        // This pass decodes pixels at the chosen sample size, and outWidth and outHeight now give
        // the decoded bitmap's size, which the rotation below uses as its extent.
        bitmap = BitmapFactory.decodeFile(path, bitmapOptions);

        // Try to read exif rotation. If it's not 0, then rotate the bitmap.
        int orientation = readExifRotation(path);
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmapOptions.outWidth,
                    bitmapOptions.outHeight, matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        return bitmap;
    }

    /**
     * A hit needs an entry, a non-null bitmap and a stored time equal to the file's current
     * lastModified, so a file changed since caching is loaded again. Every miss adds a new
     * request, even for a target that is already queued.
     */
    public void loadInto(VFile vfile, ImageView imageview)
    {
    	// The key is the absolute path, the same key the cache is indexed by.
    	CacheEntry cacheentry = (CacheEntry)cache.get(vfile.getAbsolutePath());
        if(cacheentry != null && cacheentry.bitmap != null && cacheentry.timestamp == vfile.lastModified())
        {
            imageview.setImageBitmap(cacheentry.bitmap);
        } else
        {
            LoadRequest loadrequest = new LoadRequest(this);
            loadrequest.file = vfile;
            loadrequest.target = imageview;
            // Holding lock across both calls means a request is always queued before the worker is
            // started or checked.
            synchronized(lock)
            {
                queue.enqueue(loadrequest);
                startWorker();
            }
        }
    }


}
