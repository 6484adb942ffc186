/*
 * Reads and writes stored thumbnails through a content provider at CONTENT_URI, one row per file
 * path holding encoded image bytes and the file's modification time. saveThumbnail updates the row
 * for the path and inserts one only when nothing matched. loadThumbnail returns a null bitmap and
 * a modify time of -1 when no row exists, and the worker treats that as a miss. Both methods are
 * static synchronized, so they serialize on the class.
 */
package com.teltario.photoframe.picker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ThumbnailStore
{
  public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.photoframe.picker.provider/thumbnail");

  public static synchronized Uri saveThumbnail(ContentResolver resolver, String filePath, byte[] bitmap, long modifyTime)
  {
    // Stays null both when an existing row was updated and when an exception is caught; only a
    // fresh insert returns its URI.
    Uri uri_res = null;
    String[] arrayOfString = new String[1];
    arrayOfString[0] = filePath;
    try
    {
      ContentValues localContentValues = new ContentValues(2);
      localContentValues.put("file_path", filePath);
      localContentValues.put("bitmap", bitmap);
      localContentValues.put("modify_time", Long.valueOf(modifyTime));
      // Insert only when no existing row was updated
      if (resolver.update(CONTENT_URI, localContentValues, "file_path =?", arrayOfString) < 1)
        uri_res = resolver.insert(CONTENT_URI, localContentValues);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.e("ItemIcon", "insert bitmap error : " + filePath);
    }
    return uri_res;
  }

  public static synchronized CachedThumbnail loadThumbnail(ContentResolver resolver, String filePath)
  {
    CachedThumbnail localCachedThumbnail = new CachedThumbnail(null, -1L);
    String[] arrayOfString = new String[1];
    arrayOfString[0] = filePath;
    Cursor localCursor = resolver.query(CONTENT_URI, null, "file_path =?", arrayOfString, null);
    if (localCursor != null)
    {
      try
      {
        if (localCursor.moveToFirst())
        {
          // Columns are read by position: 2 holds the image bytes and 3 the modification time. If
          // the bytes fail to decode, bitmap stays null and the worker regenerates the thumbnail.
          byte[] arrayOfByte = localCursor.getBlob(2);
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
          localCachedThumbnail.bitmap = BitmapFactory.decodeStream(localByteArrayInputStream);
          localCachedThumbnail.modifyTime = localCursor.getLong(3);
          try
          {
            localByteArrayInputStream.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
      finally
      {
        localCursor.close();
      }
    }
    return localCachedThumbnail;
  }
}
