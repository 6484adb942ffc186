package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.photoframe.picker.ThumbnailLoader;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the host's content providers, which Robolectric does not have: the media store
 * (authority "media") and the companion photo app's four cloud providers. Each registered instance
 * keeps its own in-memory SQLite table of the rows a run inserts, and answers queries with
 * projection, selection, arguments, sort order, a trailing /ID and a "limit" parameter. An insert
 * notifies observers of its URI, as the media store does.
 */
public class HostProvider extends ContentProvider {

	public static final String[] CLOUD_AUTHORITIES = {
			"com.teltario.ephoto.cloud.picasa.contentprovider",
			"com.teltario.ephoto.asus.contentprovider",
			"com.teltario.ephoto.facebook.contentprovider",
			"com.teltario.ephoto.dropbox.contentprovider" };

	private SQLiteDatabase db;

	/** Registers a media store stand-in for this run. */
	public static HostProvider mediaStore() {
		return Robolectric.setupContentProvider(HostProvider.class, MediaStore.AUTHORITY);
	}

	/** Registers the companion app's cloud provider with the given index of CLOUD_AUTHORITIES. */
	public static HostProvider cloud(int index) {
		return Robolectric.setupContentProvider(HostProvider.class, CLOUD_AUTHORITIES[index]);
	}

	/** The bucket id the media scanner gives a folder's photos. */
	public static String bucketId(File folder) {
		return String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode());
	}

	/**
	 * Does the media scanner's part for one image file: its folder is its bucket, and its EXIF
	 * orientation is stored in degrees.
	 */
	public static Uri scan(ContentResolver resolver, File image) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
		values.put(MediaStore.Images.Media.BUCKET_ID, Integer.valueOf(bucketId(image.getParentFile())));
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, image.getParentFile().getName());
		values.put(MediaStore.Images.Media.DATE_TAKEN, image.lastModified());
		values.put(MediaStore.Images.Media.ORIENTATION,
				ThumbnailLoader.readExifRotation(image.getAbsolutePath()));
		return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
				+ " bucket_display_name TEXT, datetaken INTEGER, orientation INTEGER,"
				+ " album_id INTEGER, cache_pathname TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = uri.getLastPathSegment();
		if (id != null && id.matches("\\d+")) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id });
		}
		Cursor cursor = db.query("rows", projection, selection, selectionArgs, null, null, sortOrder,
				uri.getQueryParameter("limit"));
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert("rows", null, values));
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates throw in this stub, unlike the media store, which changes the matching rows and
		// returns their count.
		throw new UnsupportedOperationException("the stand-in only inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the stand-in only inserts");
	}

	@Override
	public String getType(Uri uri) {
		// This stub answers "image/jpeg" for every URI, even a collection, while the media store
		// gives a directory type for collection URIs.
		return "image/jpeg";
	}
}
