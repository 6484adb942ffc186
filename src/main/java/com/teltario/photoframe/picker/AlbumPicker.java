/*
 * Lets the user pick an album and hands the choice back to the caller through setResult. onCreate
 * reads "album-mode", builds the thumbnail loader and the adapter, then rescans storage. A rescan
 * passes the mount flags and the mode to loader 0, whose BucketEntry array lands in albums and
 * updates the adapter and the dialog's progress and empty indicators. A media receiver, registered
 * in onResume and unregistered in onPause, triggers the same rescan. From there the activity
 * returns a local album's path and name, opens PhotoPicker under request 1 and forwards its paths,
 * or returns cached paths read from one of four web-source providers.
 */
package com.teltario.photoframe.picker;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.photoframe.R;

import java.util.ArrayList;

public class AlbumPicker extends Activity implements LoaderManager.LoaderCallbacks {
	/**
	 * Built in the constructor with a back-reference to this activity; it is registered only
	 * between onResume and onPause.
	 */
	public BroadcastReceiver mediaReceiver;
	/**
	 * Read by AlbumPickerReceiver to gate its verbose logs.
	 */
	static boolean logEnabled = true;
	/**
	 * Each root has a flag at the same index in scanMounts.
	 */
	static final String[] mountPoints = new String[] { "/Removable", "/storage", "/mnt" };
	private boolean albumMode = true;
	/**
	 * One flag per mountPoints entry; rescanStorage sets every flag to true, and the array travels
	 * to the loader inside its argument bundle.
	 */
	private boolean[] scanMounts = new boolean[mountPoints.length];
	private StorageManager storageManager;
	ThumbnailLoader thumbnailLoader;
	/**
	 * Holds the latest non-null scan result; a null result leaves the previous list in place.
	 */
	BucketEntry[] albums;
	/**
	 * Set through setAlbumName, and cleared by returnAlbumResult once it has been copied into the
	 * result intent.
	 */
	private String albumName;
	private String albumPath;
	private AlbumPickerAdapter albumAdapter;
	/**
	 * Null until showAlbumDialog runs, or until onCreate finds the restored dialog after a
	 * configuration change.
	 */
	private AlbumPickerDialog selectAlbumDialog;

	public AlbumPicker() {
		mediaReceiver = new AlbumPickerReceiver(this);
	}

	final void setAlbumPath(String path) {
		albumPath = path;
	}
	
	final void setAlbumName(String name) {
		albumName = name;
	}
	
	/**
	 * This method is called to rescan the storage unit when receiving an intent.
	 */
	final void rescanStorage()
	{
		// The storage service is fetched once and then kept.
		if (this.storageManager == null) {
			this.storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		}
		
		// Every mount point is marked, so each rescan covers all roots rather than only the volume
		// that changed.
		for (int i = 0; i < mountPoints.length; i ++) {
			scanMounts[i] = true;
		}
		startLoader();
	}

	/**
	 * Starts the media scan loader with the current mount states and mode.
	 */
	private void startLoader() {
		// onCreateLoader reads these two keys back.
		Bundle args = new Bundle();
		args.putBooleanArray("scan_mount", scanMounts);
		args.putBoolean("scan_mode", albumMode);

		// The dialog does not exist yet on the first call from onCreate, because rescanStorage
		// runs before showAlbumDialog.
		if (selectAlbumDialog != null)
			selectAlbumDialog.setProgressVisible(true);
		// initLoader returns the existing loader 0 if there is one, without calling onCreateLoader
		// again or applying the new args. forceLoad then restarts its scan, so each rescan
		// delivers a fresh result to onLoadFinished.
		getLoaderManager().initLoader(0, args, this).forceLoad();
	}

	/**
	 * Return whether the album mode is on.
	 */
	final boolean isAlbumMode() {
		return albumMode;
	}

	/**
	 * Returns the data adapter for the selected album.
	 */
	final AlbumPickerAdapter getAlbumAdapter() {
		return albumAdapter;
	}

	/**
	 * Returns the list of albums.
	 */
	final BucketEntry[] getAlbums() {
		return albums;
	}

	/**
	 * Shows the selection dialog, titled according to the album mode.
	 */
	void showAlbumDialog() {
		String title = albumMode ? getResources().getString(R.string.select_an_album) : getResources().getString(R.string.select_images);
		selectAlbumDialog = AlbumPickerDialog.newInstance(title);
		// The tag is what onCreate looks up to recover the dialog after a configuration change.
		selectAlbumDialog.show(getFragmentManager(), "select_album_dialog");
	}

	/**
	 * Called with the scan result of the loader.
	 */
	public void onAlbumsLoaded(Loader loader, BucketEntry[] list) {
		// A null result only hides the empty view and keeps the old albums.
		if (list != null) {
			albums = list;
			refreshAlbumAdapter();
		} else {
			selectAlbumDialog.setEmptyVisible(false);
		}

		if (selectAlbumDialog != null) {
			selectAlbumDialog.setProgressVisible(false);
		}

		// The empty view shows only for a non-null list with zero entries. For example, a length-0
		// list becomes albums and shows the empty view, while a null list or a list of 3 hides it.
		if (list != null && list.length <= 0) {
			selectAlbumDialog.setEmptyVisible(true);
		} else {
			selectAlbumDialog.setEmptyVisible(false);
		}
	}

	/**
	 * Collects the cached file path of every photo row whose album_id equals albumId, skipping
	 * null paths, and finishes with them in EXTRA_STREAM along with the name and the web-source
	 * flags. The three other return…Album methods follow the same steps and differ only in
	 * provider and flag key.
	 */
	public void returnPicasaAlbum(Long albumId, String albumName) {
		ArrayList<String> paths = new ArrayList<String>();

		// The id is bound to the ? placeholder as a string instead of being pasted into the
		// selection.
		Cursor cursor = getApplicationContext().getContentResolver().query(Uri.parse("content://com.teltario.ephoto.cloud.picasa.contentprovider/photos"), 
				new String[]{ "cache_pathname" },
				"album_id" + "=?",
				new String[]{ String.valueOf(albumId) }, null);
		
		// An album with no photo rows returns an empty list.
		if (cursor.moveToFirst()) do {
			if (cursor.getString(0) != null) {
				paths.add(cursor.getString(0));
			}
		} while (cursor.moveToNext());
		cursor.close();
		
		Intent i = new Intent();
		i.putExtra("album-name", albumName);
		i.putExtra("isWebSource", true);
		i.putExtra("isPicasa", true);
		i.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
		// The result is set before finish so that the caller receives this intent.
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Request code 1 is the one onActivityResult matches; the four booleans tell PhotoPicker which
	 * loader source type to use.
	 */
	public void openPhotoPicker(String albumBucketId, boolean isPicasa, boolean isAsusWebStorage, boolean isFacebook, boolean isDropbox) {
		ComponentName componentName = new ComponentName("com.teltario.photoframe", "com.teltario.photoframe.picker.PhotoPicker");
		Intent intent = new Intent();
		intent.setComponent(componentName);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("album-bucket-id", albumBucketId);
		intent.putExtra("picasa-mode", isPicasa);
		intent.putExtra("asuswebstorage-mode", isAsusWebStorage);
		intent.putExtra("facebook-mode", isFacebook);
		intent.putExtra("dropbox-mode", isDropbox);
		startActivityForResult(intent, 1);
	}

	/**
	 * Each value is put into the result only if it was set, and is cleared afterwards so that a
	 * later return cannot reuse it.
	 */
	public void returnAlbumResult() {
		Intent intent = new Intent();

		if(albumPath != null){
			intent.putExtra("album-path", albumPath);
			albumPath = null;
		} 
		
		if(albumName != null){
			intent.putExtra("album-name", albumName);
			albumName = null;
		} 

		setResult(RESULT_OK, intent);
		finish();
	}

	public void returnAsusWebStorageAlbum(Long albumId, String albumName) {
		ArrayList<String> paths = new ArrayList<String>();

		Cursor cursor = getApplicationContext().getContentResolver().query(Uri.parse("content://com.teltario.ephoto.asus.contentprovider/photos"), 
				new String[]{ "cache_pathname" },
				"album_id" + "=?",
				new String[]{ String.valueOf(albumId) }, null);
		
		if (cursor.moveToFirst()) do {
			if (cursor.getString(0) != null) {
				paths.add(cursor.getString(0));
			}
		} while (cursor.moveToNext());
		cursor.close();

		Intent i = new Intent();
		i.putExtra("album-name", albumName);
		i.putExtra("isWebSource", true);
		i.putExtra("isAsusWebStorage", true);
		i.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Ends the picker with RESULT_CANCELED and no data intent.
	 */
	public void cancelPicking() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void returnFacebookAlbum(Long albumId, String albumName) {
		ArrayList<String> paths = new ArrayList<String>();

		Cursor cursor = getApplicationContext().getContentResolver().query(Uri.parse("content://com.teltario.ephoto.facebook.contentprovider/photos"), 
				new String[]{ "cache_pathname" },
				"album_id" + "=?",
				new String[]{ String.valueOf(albumId) }, null);
		
		if (cursor.moveToFirst()) do {
			if (cursor.getString(0) != null) {
				paths.add(cursor.getString(0));
				// Only this variant logs each path it adds.
				Log.d("AlbumPicker", "paths.add = " + cursor.getString(0));
			}
		} while (cursor.moveToNext());
		cursor.close();

		Intent i = new Intent();
		i.putExtra("album-name", albumName);
		i.putExtra("isWebSource", true);
		i.putExtra("isFacebook", true);
		i.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Notify the gridview to load the new adapter.
	 */
	public void refreshAlbumAdapter() {
		if (albumAdapter != null) {
			// Observers are told the data is invalid and then that it changed, so the grid
			// rebuilds from the new albums.
			albumAdapter.notifyDataSetInvalidated();
			albumAdapter.notifyDataSetChanged();
		}
	}

	public void returnDropboxAlbum(Long albumId, String albumName) {
		ArrayList<String> paths = new ArrayList<String>();

		Cursor cursor = getApplicationContext().getContentResolver().query(Uri.parse("content://com.teltario.ephoto.dropbox.contentprovider/photos"), 
				new String[]{ "cache_pathname" },
				"album_id" + "=?",
				new String[]{ String.valueOf(albumId) }, null);
		
		if (cursor.moveToFirst()) do {
			if (cursor.getString(0) != null) {
				paths.add(cursor.getString(0));
			}
		} while (cursor.moveToNext());
		cursor.close();

		Intent i = new Intent();
		i.putExtra("album-name", albumName);
		i.putExtra("isWebSource", true);
		// The key is spelled "isDropBox", and the caller must read it with exactly that casing.
		i.putExtra("isDropBox", true);
		i.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Forwards the photos picked in the PhotoPicker, or rescans when storage was unmounted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 with RESULT_OK forwards PhotoPicker's paths. RESULT_FIRST_USER is what
		// PhotoPicker sends when its scan found nothing.
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 1 with RESULT_OK forwards paths. Other OK results are ignored.
		if(resultCode == RESULT_OK && requestCode == 1) {
			if(data != null) {
				ArrayList<String> paths = data.getStringArrayListExtra(Intent.EXTRA_STREAM);

				Intent i = new Intent();
				// The album name is added only if the adapter or dialog set it before PhotoPicker
				// opened.
				if(albumName != null){
					i.putExtra("album-name", albumName);
				}
				i.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
				setResult(RESULT_OK, i);
				// With no paths, the result is set but the activity stays open.
				if (paths != null)
					finish();
				else
					Log.d("AlbumPicker", "onActivityResult get path is null");
			}
		} else if (resultCode == RESULT_FIRST_USER) {
		    // When data is null, "unmount" counts as false and no rescan happens.
		    boolean unmount = false;
		    if (data != null)
				unmount = data.getBooleanExtra("unmount", false);
			// PhotoPicker puts "unmount" true with RESULT_FIRST_USER, which triggers a full rescan
			// here.
			if (unmount)
				rescanStorage();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_select_base);
		// A missing extra means false, which replaces the field's default of true.
		albumMode = getIntent().getBooleanExtra("album-mode", false);

		thumbnailLoader = new ThumbnailLoader(getApplicationContext());
		albumAdapter = new AlbumPickerAdapter(this, this);

		// Because this runs before the dialog exists, the first scan starts without the progress
		// indicator.
		rescanStorage();
		// After a configuration change the fragment manager has already restored the dialog.
		if (savedInstanceState == null)
			showAlbumDialog();
		else
			selectAlbumDialog = (AlbumPickerDialog) getFragmentManager().findFragmentByTag("select_album_dialog");
	}

	
	  /**
	   * Rebuilds the scan from the bundle made in startLoader. The empty bucket id and type 1
	   * select the album-level scan, while PhotoPicker uses 2 through 6.
	   */
	  public Loader onCreateLoader(int id, Bundle args)
	  {
		  boolean albumMode = args.getBoolean("scan_mode");
		  boolean[] scanMount = args.getBooleanArray("scan_mount");
		  return new MediaScanLoader(this, scanMount, albumMode, "", 1);
	  }

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the receiver that onResume registered, keeping registration limited to the
		// foreground.
		unregisterReceiver(mediaReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media mount and scanner broadcasts carry a file: URI, so without this scheme the filter
		// would not match them.
		filter.addDataScheme("file");
		registerReceiver(mediaReceiver, filter);
	}
	
	/**
	 * The callbacks are declared raw, so the result arrives as Object and is cast back to the
	 * loader's BucketEntry array.
	 */
	public void onLoadFinished(Loader loader, Object data) {
		onAlbumsLoaded(loader, (BucketEntry[]) data);
	}

	/**
	 * No cursor or data is held from the loader, so nothing needs releasing.
	 */
	public void onLoaderReset(Loader loader) {
	}
	
}
