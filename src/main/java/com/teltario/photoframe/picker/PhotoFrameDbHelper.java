/*
 * Keeps per-widget photo frame settings in the SQLite table photoframe2, one row per widget id,
 * and creates the thumbnail table that stored thumbnails live in. Each setter updates one column
 * of one widget's row and returns the number of rows changed. That number is 0 when the widget has
 * no row, so ensureRows must run for a new widget before its settings can be written. Each getter
 * reads one column and falls back to -1 or an empty string when the row is missing. Most accessors
 * serialize on the shared DB_LOCK; ensureRows and deleteRows run without it.
 */
package com.teltario.photoframe.picker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFrameDbHelper extends SQLiteOpenHelper
{
  /**
   * Java interns string literals, so any code that synchronizes on the literal "dblock" shares
   * this monitor. Because the field is public and static, other classes can lock on it as well.
   */
  public static String DB_LOCK = "dblock";

  public PhotoFrameDbHelper(Context context)
  {
    // The database file is photoframe.db at schema version 3; an older stored version is passed to
    // onUpgrade as oldVersion.
    super(context, "photoframe.db", null, 3);
  }

  /**
   * IF NOT EXISTS lets onUpgrade call this on every upgrade without failing when the table is
   * already there. Because widgetId is UNIQUE ON CONFLICT REPLACE, inserting an existing widgetId
   * replaces that row instead of failing.
   */
  private void createPhotoFrameTable(SQLiteDatabase db)
  {
    synchronized (DB_LOCK)
    {
      db.execSQL("CREATE TABLE IF NOT EXISTS photoframe2 (_id INTEGER PRIMARY KEY,widgetId INTEGER UNIQUE ON CONFLICT REPLACE,slideshow INTEGER,showbutton INTEGER,background INTEGER,isalbum INTEGER,photoalpha INTEGER,count INTEGER,animation INTEGER,no_photos INTEGER,albumpath TEXT,albumid TEXT,albumtitle TEXT);");
      return;
    }
  }

  /**
   * Unlike the settings table this has no IF NOT EXISTS, so any existing thumbnail table must be
   * dropped first, as onUpgrade does. loadThumbnail reads bitmap at index 2 and modify_time at
   * index 3, which matches this column order.
   */
  private void createThumbnailTable(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE thumbnail (_id INTEGER PRIMARY KEY,file_path TEXT NOT NULL UNIQUE,bitmap STREAM NOT NULL,modify_time INTEGER NOT NULL DEFAULT -1);");
  }

  /**
   * widgetId is unique, so the result is 1 when the widget has a row and 0 when it has none.
   * hasPhotos treats any value above 0 as true.
   */
  public int setNoPhotos(int widgetId, int value)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("no_photos", Integer.valueOf(value));
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  /**
   * getAlbumId returns this text unchanged.
   */
  public int setAlbumId(int widgetId, String albumId)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("albumid", albumId);
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  /**
   * Wraps the list as a JSON object under the key uniqueArrays, which is where getAlbumPaths
   * looks. For example, paths [a, b] is stored as {"uniqueArrays":["a","b"]}. If put throws, the
   * trace is printed and the object as built so far is still written.
   */
  public int setAlbumPaths(int widgetId, ArrayList paths)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      JSONObject localJSONObject = new JSONObject();
      try
      {
        localJSONObject.put("uniqueArrays", new JSONArray(paths));
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
      localContentValues.put("albumpath", localJSONObject.toString());
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  /**
   * For each id, queries its row and inserts defaults when none exists. The defaults are
   * photoalpha 255 and 0 for every other integer column. albumpath, albumid and albumtitle hold
   * the four-letter text 'null'. Ids that already have a row are left as they are, so calling this
   * twice changes nothing.
   */
  public void ensureRows(int[] widgetIds)
  {
    SQLiteDatabase localSQLiteDatabase;
    int i;
    localSQLiteDatabase = getWritableDatabase();
    i = 0;
    while (i < widgetIds.length)
    {
      Cursor localCursor = localSQLiteDatabase.query("photoframe2", null, "widgetId=?", new String[] { Integer.toString(widgetIds[i]) }, null, null, null, null);
      try
      {
        // Insert a row with default settings for widgets that have none yet
        if ((localCursor == null) || (localCursor.getCount() == 0))
          localSQLiteDatabase.execSQL("INSERT INTO photoframe2 (widgetId,slideshow,showbutton,background,isalbum,photoalpha,count,animation,no_photos,albumpath,albumid,albumtitle) VALUES ('" + widgetIds[i] + "','0','0','0','0','255','0','0','0','null','null','null')");
        i++;
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
    }
  }

  /**
   * A missing row leaves i at -1, and a row from ensureRows holds 0; both give false. Only a
   * stored value above 0 gives true.
   */
  public boolean hasPhotos(int widgetId)
  {
    synchronized (DB_LOCK)
    {
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "no_photos" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      int i = -1;
      if (localCursor != null)
      {
        try
        {
          if (localCursor.moveToFirst())
            i = localCursor.getInt(0);
        }
        finally
        {
          localCursor.close();
        }
      }
      return i > 0;
    }
  }

  /**
   * isSlideshow treats any value above 0 as on, so 0 or a negative value reads back as off.
   */
  public int setSlideshow(int widgetId, int value)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("slideshow", Integer.valueOf(value));
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  public int setAlbumTitle(int widgetId, String title)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("albumtitle", title);
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  /**
   * Removes each listed widget's row; an empty array returns without touching the database.
   */
  public void deleteRows(int[] widgetIds)
  {
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
    for (int i = 0; ; i++)
    {
      if (i >= widgetIds.length)
        return;
      localSQLiteDatabase.execSQL("DELETE FROM photoframe2 WHERE widgetId ='" + widgetIds[i] + "'");
    }
  }

  /**
   * Same read pattern as hasPhotos on the slideshow column: a missing row or a value of 0 gives
   * false.
   */
  public boolean isSlideshow(int widgetId)
  {
    synchronized (DB_LOCK)
    {
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "slideshow" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      int i = -1;
      if (localCursor != null)
      {
        try
        {
          if (localCursor.moveToFirst())
            i = localCursor.getInt(0);
        }
        finally
        {
          localCursor.close();
        }
      }
      return i > 0;
    }
  }

  /**
   * isShowButton reads this back as true only for values above 0.
   */
  public int setShowButton(int widgetId, int value)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("showbutton", Integer.valueOf(value));
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  public boolean isShowButton(int widgetId)
  {
    synchronized (DB_LOCK)
    {
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "showbutton" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      int i = -1;
      if (localCursor != null)
      {
        try
        {
          if (localCursor.moveToFirst())
            i = localCursor.getInt(0);
        }
        finally
        {
          localCursor.close();
        }
      }
      return i > 0;
    }
  }

  /**
   * Returns the raw isalbum value, with -1 as the marker for a widget that has no row; ensureRows
   * stores 0.
   */
  public int getIsAlbum(int widgetId)
  {
    synchronized (DB_LOCK)
    {
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "isalbum" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      int i = -1;
      if (localCursor != null)
      {
        try
        {
          if (localCursor.moveToFirst())
            i = localCursor.getInt(0);
        }
        finally
        {
          localCursor.close();
        }
      }
      return i;
    }
  }

  /**
   * getIsAlbum returns whatever is stored here, without mapping it to a boolean.
   */
  public int setIsAlbum(int widgetId, int value)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("isalbum", Integer.valueOf(value));
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  /**
   * Returns -1 when the widget has no row; otherwise returns the stored count, which ensureRows
   * starts at 0.
   */
  public int getPhotoCount(int widgetId)
  {
    synchronized (DB_LOCK)
    {
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "count" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      int i = -1;
      if (localCursor != null)
      {
        try
        {
          if (localCursor.moveToFirst())
            i = localCursor.getInt(0);
        }
        finally
        {
          localCursor.close();
        }
      }
      return i;
    }
  }

  /**
   * ensureRows starts this column at 255; no getter in this class reads it back.
   */
  public int setPhotoAlpha(int widgetId, int value)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("photoalpha", Integer.valueOf(value));
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  /**
   * -1 means no row for the widget; ensureRows starts this column at 0.
   */
  public int getBackground(int widgetId)
  {
    synchronized (DB_LOCK)
    {
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "background" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      int i = -1;
      if (localCursor != null)
      {
        try
        {
          if (localCursor.moveToFirst())
            i = localCursor.getInt(0);
        }
        finally
        {
          localCursor.close();
        }
      }
      return i;
    }
  }

  /**
   * getPhotoCount reads this value back.
   */
  public int setCount(int widgetId, int value)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("count", Integer.valueOf(value));
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  /**
   * No getter in this class reads the animation column.
   */
  public int setAnimation(int widgetId, int value)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("animation", Integer.valueOf(value));
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  public int setBackground(int widgetId, int value)
  {
    synchronized (DB_LOCK)
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      String[] arrayOfString = new String[1];
      arrayOfString[0] = Integer.toString(widgetId);
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("background", Integer.valueOf(value));
      int i = localSQLiteDatabase.update("photoframe2", localContentValues, "widgetId=?", arrayOfString);
      return i;
    }
  }

  /**
   * Parses the stored text as a JSON object and copies each element of its uniqueArrays array as a
   * string. A null cursor gives an empty list without parsing. A row without that key also gives
   * an empty list. When the widget has no row, the empty string is parsed and JSONException is
   * thrown. A row still holding the text 'null' from ensureRows throws as well, since that parses
   * to a JSON null, not an object.
   */
  public ArrayList getAlbumPaths(int widgetId)
    throws JSONException
  {
    synchronized (DB_LOCK)
    {
      ArrayList arrayList = new ArrayList();
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "albumpath" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      String str2 = "";
      if (localCursor != null)
      {
        try
        {
          String str1 = localCursor.moveToFirst() ? localCursor.getString(0) : str2;
          JSONArray localJSONArray = new JSONObject(str1).optJSONArray("uniqueArrays");
          if (localJSONArray != null)
          {
            int i = localJSONArray.length();
            for (int j = 0; j < i; j++)
              arrayList.add(localJSONArray.get(j).toString());
          }
        }
        finally
        {
          localCursor.close();
        }
      }
      return arrayList;
    }
  }

  /**
   * Returns an empty string when the widget has no row. A row from ensureRows returns the text
   * 'null'.
   */
  public String getAlbumId(int widgetId)
  {
    synchronized (DB_LOCK)
    {
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "albumid" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      String str = "";
      if (localCursor != null)
      {
        try
        {
          if (localCursor.moveToFirst())
            str = localCursor.getString(0);
        }
        finally
        {
          localCursor.close();
        }
      }
      return str;
    }
  }

  /**
   * Same fallbacks as getAlbumId: an empty string for no row and 'null' for a row that has only
   * defaults.
   */
  public String getAlbumTitle(int widgetId)
  {
    synchronized (DB_LOCK)
    {
      Cursor localCursor = getWritableDatabase().query("photoframe2", new String[] { "albumtitle" }, "widgetId=?", new String[] { Integer.toString(widgetId) }, null, null, null, null);
      String str = "";
      if (localCursor != null)
      {
        try
        {
          if (localCursor.moveToFirst())
            str = localCursor.getString(0);
        }
        finally
        {
          localCursor.close();
        }
      }
      return str;
    }
  }

  /**
   * Runs only when the database file is first created, and builds the thumbnail table and then the
   * settings table.
   */
  public void onCreate(SQLiteDatabase db)
  {
    createThumbnailTable(db);
    createPhotoFrameTable(db);
    db.beginTransaction();
    try
    {
      db.setTransactionSuccessful();
      return;
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Applies the version steps in order. From version 1 the thumbnail table is dropped and rebuilt,
   * which discards stored thumbnails. oldVersion then advances to 2 so the next step also runs.
   * From version 2 the no_photos column is added with default 0. Tracing 1 to 3: the thumbnail
   * table is rebuilt, then the column is added, then createPhotoFrameTable finds the table and
   * does nothing.
   */
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    if (oldVersion == 1)
    {
      db.execSQL("DROP TABLE IF EXISTS thumbnail");
      createThumbnailTable(db);
      oldVersion++;
    }
    if (oldVersion == 2)
      db.execSQL("alter table photoframe2 add column no_photos INTEGER default 0");
    createPhotoFrameTable(db);
  }
}
