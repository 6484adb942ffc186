/*
 * Supplies the views of a stack photo widget. loadPhotos builds one widget's list of PhotoItem
 * entries from the widget store's album settings and MediaStore. getViewAt turns each entry into a
 * cached, downscaled JPEG through ThumbnailTask and makeThumbnail, and setClickIntent attaches
 * what opens the photo. The host calls onCreate first to prepare the cache folder, then
 * onDataSetChanged to reload the list and fix the count, then getCount and getViewAt. Loading and
 * thumbnail creation share the photos list, which is replaced under lock, and the multiplePhotos
 * and thumbnailsCached flags.
 */
package com.teltario.photoframe.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltario.photoframe.R;
import com.teltario.photoframe.picker.ImageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    /**
     * First character of the platform's file.separator property, or '/' when the property is not
     * set; SEPARATOR is the same character as a one-character string.
     */
    public static final char FILE_SEPARATOR = System.getProperty("file.separator", "/").charAt(0);
    public static final String SEPARATOR = String.valueOf(FILE_SEPARATOR);
    /**
     * Static, so it is shared by all factories in the process. Each constructor call refreshes it
     * from the package manager, and setClickIntent reads it to choose between an ePhoto launch and
     * a plain view intent.
     */
    private static boolean ephotoInstalled = true;
    private int widgetId;
    private int itemCount;
    private Context context;
    private PhotoFrameMediaController store = null;
    public List photos;
    /** SYNCHRONIZATION LOCK */
    private Object lock = new Object();
    /**
     * True once the first photo's thumbnail was written while the list holds more than one photo.
     * It lets makeThumbnail skip the file check for position 0, and every reload resets it.
     */
    private boolean thumbnailsCached = false;
    private boolean loading = false;
    /**
     * Set by loadPhotos when more than one photo is loaded; it decides whether a loading view is
     * returned and whether thumbnailsCached may be set.
     */
    private boolean multiplePhotos = false;
    /**
     * Thumbnail cache folder on external storage; cache files are this path plus
     * PhotoItem.fileName, so the string must end with a slash.
     */
    private String cacheDir =  Environment.getExternalStorageDirectory() + "/.PhotoWidget/"; 

    /**
     * The widget id comes from the intent data's scheme-specific part, which must parse as an
     * integer or the constructor throws NumberFormatException. The slideshow for that widget is
     * scheduled before any photo is loaded, and the list stays empty until onDataSetChanged runs.
     */
    public StackRemoteViewsFactory(Context context, Intent intent) 
    { 
        this.context = context; 
        // Loading AsyncTask here runs its static initialization on the thread that builds the
        // factory, before getViewAt creates any ThumbnailTask.
        loadAsyncTaskClass();
        store = PhotoFrameWidgetProvider.getWidgetStore(this.context);
        widgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart()).intValue();
        photos = new ArrayList(); 
        PhotoFrameWidgetProvider.scheduleSlideshow(this.context, new int[] { widgetId });
        ephotoInstalled = isEphotoInstalled(this.context);
    }

    /**
     * Looks up a cloud cache file in an ePhoto provider by its cache_pathname column. The cursor
     * comes back already on its first row, with _id at index 0 and album_id at index 1, and the
     * caller must close it. When the query yields no cursor or no rows, null is returned and
     * nothing stays open.
     */
    private Cursor queryByCachePath(Uri contentUri, Context context, String cachePath) {
        String[] PROJECTION = {"_id", "album_id"};
        String WHERE = "cache_pathname=?";
        Cursor cursor = null;
        String[] params = {cachePath};
        final ContentResolver contentResolver = context.getContentResolver();
        cursor = contentResolver.query(contentUri, PROJECTION, WHERE, params, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            return cursor;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Looks up one image in MediaStore by its exact DATA path, asking for at most one row through
     * the limit query parameter and taking the newest by date taken. The content URI is built by
     * appending the row's _id to the external images URI. Returns null when no row matches or the
     * query gives no cursor.
     */
    private PhotoItem findPhotoByPath(String path) {
        PhotoItem photo = null;
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String limitStatement = String.valueOf(1);
        Uri queryUri = baseUri.buildUpon().appendQueryParameter("limit", limitStatement).build();
        String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION, BaseColumns._ID};
        String whereStatement = MediaStore.Images.ImageColumns.DATA +"=?";
        String[] params = {path};
        String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " desc";

        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(queryUri, projection, whereStatement, params, sortOrder);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The cursor starts before the first row, so one moveToNext lands on the single
                // result.
                cursor.moveToNext();
                photo = (new PhotoItem(this, cursor.getString(0), cursor.getString(1), cursor.getInt(2), baseUri.buildUpon().appendPath(cursor.getString(3)).build()));
            } 
            cursor.close();
        }
        return photo;
    }

    private void loadAsyncTaskClass() {
        try {
            Class.forName(AsyncTask.class.getName());
        } catch (ClassNotFoundException e) {
            // ignore
        }
    }

    /**
     * Sets the fill-in intent that is merged into the collection's click template when the photo
     * canvas is tapped. With ePhoto present, the intent targets ePhoto's viewer explicitly;
     * otherwise it only carries the photo's data and type.
     */
    private void setClickIntent(RemoteViews remoteViews, int widgetId, String originPath, Uri uri) {
        if (ephotoInstalled) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (uri != null) {
                intent.setDataAndType(uri, "image/*");
            }
            else {
                // Cloud cache files are found by the provider prefix in their path; ePhoto is then
                // sent item and album paths built from the provider's _id and album_id, not a data
                // URI. A file the provider has no row for goes as a file URI.
                if (originPath.contains("picasa-")) {
                    Bundle b = new Bundle();
                    b.putBoolean("from_photowidget", true);
                    Uri queryUri = Uri.parse("content://com.teltario.ephoto.cloud.picasa.contentprovider" + "/photos");
                    Cursor cursor = queryByCachePath(queryUri, context, originPath);
                    if (cursor != null) {
                        // Example: a provider row with _id 42 and album_id 7 gives /picasa/item/42
                        // and /picasa/all/7; the other providers build the same shape with their
                        // own prefix.
                        String photoItemPath = "/picasa" + "/item/" + cursor.getString(0);
                        String photoSetPath = "/picasa" + "/all/" + cursor.getString(1);
                        b.putString("media-item-path", photoItemPath);
                        b.putString("media-set-path", photoSetPath);
                        intent.putExtras(b);
                        // Only a type is set here, with no data URI; ePhoto gets the photo through
                        // the two path extras.
                        intent.setType("image/*");
                        cursor.close();
                    } else intent.setDataAndType(Uri.parse("file://" + originPath), "image/*");
                }
                else {
                    // Prefixes are tested in the order picasa-, asus-, facebook-, dropbox-, so a
                    // path that contains more than one is handled by the first match.
                    if (originPath.contains("asus-")) {
                        Bundle b = new Bundle();
                        b.putBoolean("from_photowidget", true);
                        Uri queryUri = Uri.parse("content://com.teltario.ephoto.asus.contentprovider" + "/photos");
                        Cursor cursor = queryByCachePath(queryUri, context, originPath);
                        if (cursor != null) {
                            String photoItemPath = "/asus" + "/item/" + cursor.getString(0);
                            String photoSetPath = "/asus" + "/all/" + cursor.getString(1);
                            b.putString("media-item-path", photoItemPath);
                            b.putString("media-set-path", photoSetPath);
                            intent.putExtras(b);
                            intent.setType("image/*");
                            cursor.close();
                        } else intent.setDataAndType(Uri.parse("file://" + originPath), "image/*");
                    }
                    else {
                        if (originPath.contains("facebook-")) {
                            Bundle b = new Bundle();
                            b.putBoolean("from_photowidget", true);
                            Uri queryUri = Uri.parse("content://com.teltario.ephoto.facebook.contentprovider" + "/photos");
                            Cursor cursor = queryByCachePath(queryUri, context, originPath);
                            if (cursor != null) {
                                String photoItemPath = "/facebook" + "/item/" + cursor.getString(0);
                                String photoSetPath = "/facebook" + "/all/" + cursor.getString(1);
                                b.putString("media-item-path", photoItemPath);
                                b.putString("media-set-path", photoSetPath);
                                intent.putExtras(b);
                                intent.setType("image/*");
                                cursor.close();
                            } else intent.setDataAndType(Uri.parse("file://" + originPath), "image/*");
                        }
                        else {
                           if (originPath.contains("dropbox-")) {
                              Bundle b = new Bundle();
                              b.putBoolean("from_photowidget", true);
                              Uri queryUri = Uri.parse("content://com.teltario.ephoto.dropbox.contentprovider" + "/photos");
                              Cursor cursor = queryByCachePath(queryUri, context, originPath);
                              if (cursor != null) {
                                  String photoItemPath = "/dropbox" + "/item/" + cursor.getString(0);
                                  String photoSetPath = "/dropbox" + "/all/" + cursor.getString(1);
                                  b.putString("media-item-path", photoItemPath);
                                  b.putString("media-set-path", photoSetPath);
                                  intent.putExtras(b);
                                  intent.setType("image/*");
                                  cursor.close();
                              } else intent.setDataAndType(Uri.parse("file://" + originPath), "image/*");
                           }
                           else {
                              intent.setDataAndType(Uri.parse("file://" + originPath), "image/*");
                           }
                       }
                    }
                }
            }
            // The explicit class name sends the tap straight to ePhoto's viewer; setFlags replaces
            // any earlier flags, so CLEAR_TOP is the only flag carried.
            intent.setClassName("com.teltario.ephoto", "com.teltario.ephoto.app.EPhoto");
            intent.putExtra("launch-from-camera", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            remoteViews.setOnClickFillInIntent(R.id.photo_canvas, intent);
        }
        else {
            // Without ePhoto, the intent names no component or action; it carries the MediaStore
            // URI when known, else a file URI built from the source path.
            Intent clickIntent = new Intent();
            if (uri != null) {
                clickIntent.setDataAndType(uri, "image/*");
            } else clickIntent.setDataAndType(Uri.parse("file://" + originPath), "image/*");
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            remoteViews.setOnClickFillInIntent(R.id.photo_canvas, clickIntent);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; that is
     * caught, its stack trace printed, and false returned.
     */
    public static boolean isEphotoInstalled (Context context) { 
        PackageManager packageManager = context.getPackageManager();
        boolean installStatus = false;
        try {
            packageManager.getPackageInfo("com.teltario.ephoto", 0);
            installStatus = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installStatus;
    }

    /**
     * Returns null while the list is null or empty; on a non-empty list, an out-of-range position
     * throws IndexOutOfBoundsException from the list.
     */
    public PhotoItem getItem(int pos) 
    { 
        PhotoItem item = null;
        if ((photos != null) && (!photos.isEmpty())) {
            item = (PhotoItem)photos.get(pos);
        }  
        return item; 
    }

    /**
     * Rebuilds the photo list for one widget from its display setting: 0 reads a list of file
     * paths, 1 one MediaStore bucket id, 2 a list of bucket ids. The new list replaces photos
     * under lock, its size goes to the store as the count, and the widget is told to hide or show
     * its empty view. Early returns in cases 1 and 2 leave photos and the stored count as they
     * were.
     */
    public void loadPhotos(Context context, int widgetId) {
        // get display setting
        int displaySetting;
        store = PhotoFrameWidgetProvider.getWidgetStore(context);
        displaySetting = store.getPhotoStore().getIsAlbum(widgetId);

        // These start as empty lists, so a JSONException from getAlbumPaths leaves no paths to
        // load rather than null.
        List bucketList = new ArrayList();
        List list = new ArrayList();
        List photoItems = null;
        String bucketId = null;
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION, BaseColumns._ID};
        String whereStatement = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
        String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " desc";
        String[] params = null;
        Cursor cursor = null;

        // collect photo items according to the display setting
        switch (displaySetting) {
        case 0: // list of photo paths
            try {
               bucketList = store.getPhotoStore().getAlbumPaths(widgetId);
            } catch (JSONException e1) {
               e1.printStackTrace();
            }
            List selectedAlbums;
            if (bucketList != null) {
               selectedAlbums = new ArrayList(bucketList);
            } else {
               selectedAlbums = null;
            }
            photoItems = new ArrayList();
            boolean bBackup = false;
            boolean isLocal = false;
            Iterator it = null;
            // Only the first path decides isLocal: it is true when that path holds one of the
            // cloud prefixes, and then every path becomes a PhotoItem without a MediaStore lookup.
            if ((selectedAlbums != null) && (selectedAlbums.size() > 0)) {
               String localAlbumPrefix = "asus-";

               it = selectedAlbums.iterator();
               if (!((String) selectedAlbums.get(0)).contains("picasa-") && !((String) selectedAlbums.get(0)).contains(localAlbumPrefix) && !((String) selectedAlbums.get(0)).contains("facebook-") && !((String) selectedAlbums.get(0)).contains("dropbox-")) {
                  isLocal = false;
               } else {
                  isLocal = true;
               }
            } 

            String titleName = store.getPhotoStore().getAlbumTitle(widgetId);
            // For the album titled "All photos", paths are also used directly, skipping the
            // per-path MediaStore lookup.
            bBackup = titleName.equals("All photos");

            PhotoItem item;
            while (it != null && it.hasNext()) {
                // Direct items have an empty date, orientation 0 and no URI, so makeThumbnail
                // never rotates them and clicks use a file URI or an ePhoto provider lookup.
                // Looked-up paths with no MediaStore row give null and are dropped.
                if (isLocal || bBackup) {
                    item = new PhotoItem(this, (String) it.next(), "", 0, (Uri) null);
                } else {
                    item = findPhotoByPath((String) it.next());
                }
                if (item != null) photoItems.add(item);
            }
            break;

        case 1: // single bucket
            bucketId = store.getPhotoStore().getAlbumId(widgetId);

            if (bucketId == null) return;
            // One query returns every image in the bucket, newest first; each row becomes a
            // PhotoItem whose content URI is built from its _id.
            cursor = context.getContentResolver().query(baseUri, projection, whereStatement, new String[]{bucketId}, sortOrder);
            if (cursor == null) {
               // fail to query db
               Log.d("StackRemoteViewsFactory", "queryPhotoData, fail to query DB");
               return;
            }
            photoItems = new ArrayList();
            while (cursor.moveToNext()) {
               photoItems.add(new PhotoItem(this, cursor.getString(0), cursor.getString(1), cursor.getInt(2), baseUri.buildUpon().appendPath(cursor.getString(3)).build()));
            }
            cursor.close();
            break;

        case 2: // list of buckets
            // The store is read again from the factory's own context, not from the context
            // argument.
            store = PhotoFrameWidgetProvider.getWidgetStore(this.context);
            try {
                if (store != null) {
                   list = store.getPhotoStore().getAlbumPaths(widgetId);
                } else {
                   store = PhotoFrameWidgetProvider.getWidgetStore(this.context);
                   list = store.getPhotoStore().getAlbumPaths(widgetId);
                }
             } catch (JSONException e) {
                e.printStackTrace();
             }

             photoItems = new ArrayList();
             if (list != null) {
                // Each bucket is queried in list order and its rows are appended newest first, so
                // buckets stay grouped unless shuffled. If any query fails, the method returns and
                // drops the items already gathered.
                for (int i=0; i<list.size(); i++) {
                    cursor = context.getContentResolver().query(baseUri, projection, whereStatement, new String[] {(String)list.get(i)}, sortOrder);
                    if (cursor == null) {
                       // fail to query db
                       Log.d("StackRemoteViewsFactory", "queryPhotoData, fail to query DB");
                       return;
                    }
                    while (cursor.moveToNext()) {
                        photoItems.add(new PhotoItem(this, cursor.getString(0), cursor.getString(1), cursor.getInt(2), baseUri.buildUpon().appendPath(cursor.getString(3)).build()));
                    }
                    cursor.close();
                }
                // shuffle all photos
                String allTitleName = store.getPhotoStore().getAlbumTitle(this.widgetId);
                if (allTitleName.equals("All photos")) {
                    // A nanoTime seed gives a new order on each reload of the "All photos" album.
                    long seed = System.nanoTime();
                    Collections.shuffle(photoItems, new Random(seed));
                }
             }
             break;	 
          default:
             photoItems = null;	
             break;
          }
    
          synchronized(lock) {    
              // After onDestroy has set photos to null, the freshly loaded list is discarded here.
              if (photos == null) return;
    
              // make a reset
              thumbnailsCached = false;
              Log.d("StackRemoteViewsFactory", "Clear PhotoData !!!");
              // The old list is emptied and replaced; resetting thumbnailsCached just above makes
              // position 0 check its cache file again for the new list.
              photos.clear();
              photos = photoItems;

              // The count stored here is the loaded size; getCount reports itemCount, which
              // onDataSetChanged sets from this same list.
              if (store != null) {
                  store.getPhotoStore().setCount(widgetId, photoItems.size());
              } else {
                  store = PhotoFrameWidgetProvider.getWidgetStore(this.context);
                  store.getPhotoStore().setCount(widgetId, photoItems.size());
              }
              // update empty view
              if (photoItems.size() > 0)
              {
                  // The noPhotos flag (0 with photos, 1 without) is stored, and the matching
                  // empty-view action is sent to the provider.
                  store.getPhotoStore().setNoPhotos(this.widgetId, 0);
                  PhotoFrameWidgetProvider.updateWidget(this.context, "com.teltario.photoframe.widgets.HIDE_EMPTYVIEW", this.widgetId);
              }  else {
                  store.getPhotoStore().setNoPhotos(this.widgetId, 1);
                  PhotoFrameWidgetProvider.updateWidget(this.context, "com.teltario.photoframe.widgets.SET_EMPTYVIEW", this.widgetId);
              }
              // more than one photo in photos
              if (photoItems.size() > 1) {
                  // A single photo leaves multiplePhotos false, so getLoadingView returns null and
                  // thumbnailsCached is never set.
                  multiplePhotos = true;
              } else multiplePhotos = false;
         }
    }

    /**
     * Makes sure a JPEG for the photo exists in cacheDir under its fileName and returns whether it
     * does. An existing file is reused as is, leaving width and height unset. Otherwise the whole
     * source file is read into memory and measured, then either copied byte for byte or decoded,
     * downscaled by a power of two, rotated and written at JPEG quality 85.
     */
    public boolean makeThumbnail(PhotoItem photoItem, int position) {
        // Position 0 skips even the file check once its thumbnail was written for the current
        // list.
        if (thumbnailsCached && position == 0) {
           return true;
        }
        try {
           if (!photoItem.fileName.equals("")) {
              File cacheFile = new File(this.cacheDir+photoItem.fileName);
              if (cacheFile.exists())
                 return true;
           }
        } catch (NullPointerException npe) {
              Log.d("StackRemoteViewsFactory", "makeThumbnail exception ! ");
              return false;
        }
    
        final int INTERNAL_MAX_SIZE = 1280;
        boolean result = false;
        byte[] data = null;
        File file = new File(photoItem.originPath);
    
        FileInputStream fis = null;
        try {
           // The buffer is sized from the file length, so the whole image is held in memory; a
           // missing file gives length 0, and FileInputStream then throws, which returns false.
           data = new byte[(int)file.length()];
           fis = new FileInputStream(file);
           fis.read(data);
        } catch (IOException e) {
           Log.e("StackRemoteViewsFactory", "Fail to read file:" + photoItem.originPath);
           return false;
        } finally {
           if (fis != null) {
              try {
                 fis.close();
              } catch (IOException e) {
              }
           }
        }
    
        Bitmap bitmap = null;
        try {
           BitmapFactory.Options op = new BitmapFactory.Options();
           op.inPurgeable = true;
           op.inInputShareable = true;
           // This first decode only fills outWidth and outHeight; no pixels are allocated.
           op.inJustDecodeBounds = true;
           op.inPreferredConfig = Bitmap.Config.RGB_565;
           op.inSampleSize = 1;
           
           BitmapFactory.decodeByteArray(data, 0, data.length, op);
    
           // Both sides are halved until neither exceeds 1280, doubling the sample size each time.
           // Example: 4000x3000 goes to 2000x1500, then 1000x750 with inSampleSize 4, and those
           // sampled sizes are stored on the item. A 1280x960 image stays at sample size 1.
           while (op.outHeight > INTERNAL_MAX_SIZE || op.outWidth > INTERNAL_MAX_SIZE) {
              op.outHeight = op.outHeight/2;
              op.outWidth = op.outWidth/2;
              op.inSampleSize = op.inSampleSize*2;
           }
           photoItem.width = op.outWidth;
           photoItem.height = op.outHeight;
    
           // At sample size 1 nothing is decoded yet and recompress is cleared; otherwise the
           // pixels are decoded at the reduced size.
           if (op.inSampleSize == 1) {
              photoItem.recompress = false;
           } else {
              op.inJustDecodeBounds = false;
              bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, op);
           }
           FileOutputStream imageFos = null;
           try {
              // With recompress set, bitmap is null only when the sampled decode failed; a photo
              // that also needs rotation then returns false before any file is opened.
              if (photoItem.recompress && photoItem.orientation != 0 && bitmap == null) {
                 Log.e("StackRemoteViewsFactory", "Fail to create bitmap:" + photoItem);
                 return false;
              }
              File imageFile = new File(this.cacheDir + photoItem.fileName);
              imageFos = new FileOutputStream(imageFile);
              if (!photoItem.recompress && photoItem.orientation == 0) {
                 // small and upright: copy the original bytes
                 imageFos.write(data);
                 result = true;
              } else {
                 // Rotation uses the orientation in degrees, e.g. 90. A small photo that was not
                 // yet decoded is decoded now at full size. The source is recycled only when
                 // createBitmap returned a new bitmap.
                 if (photoItem.orientation != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(photoItem.orientation);
                    if (bitmap == null) {
                       op.inJustDecodeBounds = false;
                       bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, op);
                    }
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, photoItem.width, photoItem.height, m, true);
                    if (rotated != bitmap) {
                       bitmap.recycle();
                       bitmap = rotated;
                    }
                 }
                 result = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, imageFos);
              }
              if (result && position == 0 && multiplePhotos) {
                 // remember that the first thumbnail is cached
                 thumbnailsCached = true;
              }
              imageFos.flush();
              imageFos.close();
              // A file that was not fully written is removed, so the next request makes it again.
              if (!result)
                 imageFile.delete();
           } catch (Exception e) {
              Log.e("StackRemoteViewsFactory", e.toString());
              if (imageFos != null) {
                 try {
                    imageFos.close();
                 } catch (IOException ex) {
                 }
              }
              // An exception while writing also removes the cache file, whatever part of it was
              // written.
              new File(this.cacheDir + photoItem.fileName).delete();
              return false;
           }
       } catch(Exception e) {
           Log.e("StackRemoteViewsFactory", e.toString());
           return false;
       } finally {
           // Whichever bitmap is held, decoded or rotated, is recycled here after compress has
           // used it.
           if (bitmap != null) bitmap.recycle();
       }
       return result;
    }

    @Override
    public int getCount() {
        // Returns the count fixed by the last onDataSetChanged, not the live list size.
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        RemoteViews loadingView = null;
        // With one photo or none, null is returned, which lets the host use its default loading
        // view; each call also sends SET_ENVIRONMENT to the provider.
        if (multiplePhotos) loadingView = new RemoteViews(context.getPackageName(), R.layout.photo_widget_loadingview);
        PhotoFrameWidgetProvider.updateWidget(context, "com.teltario.photoframe.widgets.SET_ENVIRONMENT", widgetId);
        return loadingView;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The thumbnail is made on AsyncTask's serial executor, and get() blocks until it
        // finishes, so thumbnails are produced one at a time and the view is returned with its
        // image ready. A null item or a false result shows the no_frame drawable.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.asus_photoframe_widget_item);
        ThumbnailTask thumbnailTask = new ThumbnailTask(this);
        PhotoItem photo = getItem(position);
        try {
            if (photo != null && thumbnailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, photo, position).get()) {
               // The image is served through ImageProvider under the cache file name. Opening a
               // stream first checks that the URI resolves, and if opening throws, the raw cache
               // path is used as the image URI instead.
               Uri uri = Uri.parse(ImageProvider.BASE_URI.toString() + photo.fileName);
               InputStream in = null;
               try {
                 in = context.getContentResolver().openInputStream(uri);
                 remoteView.setImageViewUri(R.id.photo_canvas, uri);
               } catch(Exception e) {
                 remoteView.setImageViewUri(R.id.photo_canvas, Uri.parse(this.cacheDir + photo.fileName));
               } finally {
                 if (in != null) {
                   try {
                     in.close();
                   } catch (IOException ex) {
                     Log.w("ImageView", "Unable to close content: " + uri);
                   }
                 }
               }    
               setClickIntent(remoteView, widgetId, photo.originPath, photo.uri);                        
           } else {
               Log.d("StackRemoteViewsFactory", "Fail to get photo or makeThumbnail is false");
               remoteView.setImageViewResource(R.id.photo_canvas, R.drawable.no_frame);
           }            
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return remoteView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids equal positions, which change when "All photos" is shuffled again on a reload.
        return false;
    }

    @Override
    public void onCreate() {
        // Creates the cache folder and an empty .nomedia file in it, which keeps the media scanner
        // from indexing the thumbnails; mkdir creates only the last folder level.
        File cacheDirectory = new File(this.cacheDir);
        File mediaFile = new File(this.cacheDir, ".nomedia");
        if (!cacheDirectory.exists())
            cacheDirectory.mkdir();
        if (!mediaFile.exists())
        {
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } 
    }

    @Override
    public void onDataSetChanged() {
        // If loadPhotos returns early, the count is taken from the list it left in place.
        loadPhotos(context, widgetId);
        itemCount = photos.size(); 
    }

    @Override
    public void onDestroy() {
        if (store != null) {
            store = null;
        }
        // Once photos is null, loadPhotos discards any later result and getItem returns null.
        photos = null;
    }
}
