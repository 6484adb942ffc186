package com.teltario.photoframe.picker;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import com.teltario.photoframe.R;

import java.util.ArrayList;

/**
 * Lists the photos of the bucket passed in "album-bucket-id" through loader 1 and returns the
 * chosen paths. When the scan finds nothing, it finishes with RESULT_FIRST_USER and "unmount" so
 * AlbumPicker rescans.
 */
public class PhotoPicker extends Activity implements LoaderManager.LoaderCallbacks {
	public BroadcastReceiver mediaReceiver;
	private boolean facebookMode;
	private boolean asusWebStorageMode;
	private boolean picasaMode;
	private boolean dropboxMode;
	static final String[] photoColumns = new String[] { 
			MediaStore.Images.Media.DATA, 
			MediaStore.Images.Media.BUCKET_ID,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME 
		};
	static boolean debugMode = false;
	static final String[] mountPoints = new String[] { "/Removable", "/storage", "/mnt" };

	private boolean albumMode = true;
	private boolean[] scanMounts = new boolean[mountPoints.length];
	private StorageManager storageManager;
	private String albumBucketId;

	BucketEntry[] albums;
	/**
	 * One flag per entry of albums, at the same index.
	 */
	Boolean[] checkedStates = null;
	ThumbnailLoader thumbnailLoader;
	private PhotoPickerAdapter photoAdapter;
	PhotoSelectDialog photoDialog;
	/**
	 * When non-empty, this list is returned instead of the checked entries.
	 */
	ArrayList selectedPaths = new ArrayList();

	public PhotoPicker() {
		this.mediaReceiver = new MediaStateReceiver(this);
	}

	/**
	 * This method is called to rescan the storage unit when receiving an intent.
	 */
	final void rescanStorage()
	{
		if (this.storageManager == null) {
			this.storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		}
		
		for (int i = 0; i < mountPoints.length; i ++) {
			this.scanMounts[i] = true;
		}
		startLoader();
	}
	
	/**
	 * Starts the media scan loader with the current mount states and mode.
	 */
	private void startLoader() {
		Bundle args = new Bundle();
		args.putBooleanArray("scan_mount", this.scanMounts);
		args.putBoolean("scan_mode", this.albumMode);
		
		if (this.photoDialog != null) {
			this.photoDialog.setProgressVisible(true);
		}
		// Once loader 1 exists, initLoader reuses it and ignores these args. forceLoad reloads it.
		getLoaderManager().initLoader(1, args, this).forceLoad();
	}

	/**
	 * Returns the data adapter for the selected album.
	 */
	final PhotoPickerAdapter getPhotoAdapter() {
		return photoAdapter;
	}
	
	void showPhotoDialog() {
		this.photoDialog = PhotoSelectDialog.newInstance(getResources().getString(R.string.select_images));
		this.photoDialog.show(getFragmentManager(), "select_photo_dialog");
	}

	/**
	 * Called with the scan result of the loader; finishes with an unmount result when nothing was found.
	 */
	public void onAlbumsLoaded(Loader loader, BucketEntry[] list){
		// A null result keeps the previous albums.
		if (list != null) {
			albums = list;
			refreshPhotoAdapter();
		} 
		
		if (this.photoDialog != null) {
			this.photoDialog.setProgressVisible(false);
		}
		
		// Every load resets all checks to false, so a rescan drops the user's selection.
		if (this.albums != null && albums.length > 0) {
			checkedStates = new Boolean[this.albums.length];
			for (int i = 0; i < checkedStates.length; i++)
				checkedStates[i] = false;
		}
		else {
			Intent i = new Intent();
			i.putExtra("unmount", true);
			// AlbumPicker.onActivityResult handles RESULT_FIRST_USER.
			setResult(RESULT_FIRST_USER, i);
			finish();
		}
	}

	/**
	 * Return a list of all the photos the user checked.
	 * When there is a list of selected paths, the PhotoPicker always returns that list.
	 */
	public void returnSelectedPhotos() {
		if ((selectedPaths != null) && (selectedPaths.size() > 0)) {
			Intent i = new Intent();
			i.putStringArrayListExtra(Intent.EXTRA_STREAM, selectedPaths);
			setResult(RESULT_OK, i);
			finish();
		} else {
			ArrayList<String> arrayList = new ArrayList<String>();
			// This path reads checkedStates, which only a non-empty load sets.
			for (int i = 0; i < checkedStates.length; i++) {
				if (checkedStates[i]) {
					arrayList.add(albums[i].data);
				}
			}
			Intent intent = new Intent();
			intent.putStringArrayListExtra(Intent.EXTRA_STREAM, arrayList);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void onSelectionCleared() {
	}
	
	/**
	 * Notify the gridview to load the new adapter.
	 */
	public void refreshPhotoAdapter() {
		if (photoAdapter != null) {
			photoAdapter.notifyDataSetInvalidated();
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.photo_select_base);
		// AlbumPicker.openPhotoPicker sends no "album-mode", so that launch gives false.
		albumMode = getIntent().getBooleanExtra("album-mode", false);
		albumBucketId = getIntent().getStringExtra("album-bucket-id");
		picasaMode = getIntent().getBooleanExtra("picasa-mode", false);
		asusWebStorageMode = getIntent().getBooleanExtra("asuswebstorage-mode", false);
		facebookMode = getIntent().getBooleanExtra("facebook-mode", false);
		dropboxMode = getIntent().getBooleanExtra("dropbox-mode", false);

		thumbnailLoader = new ThumbnailLoader(getApplicationContext());
		photoAdapter = new PhotoPickerAdapter(this, this);
		
		rescanStorage();
		// After a configuration change the fragment manager has already restored the dialog.
		if (savedInstanceState == null)
			showPhotoDialog();
		else
			photoDialog = (PhotoSelectDialog) getFragmentManager().findFragmentByTag("select_photo_dialog");
	}

	
	  public Loader onCreateLoader(int id, Bundle args)
	  {
		  boolean albumMode = args.getBoolean("scan_mode");
		  boolean[] scanMount = args.getBooleanArray("scan_mount");
		  MediaScanLoader m = null;
		  
		  // Only the first true flag counts, tested in the order picasa, asuswebstorage, facebook,
		  // dropbox. Source type 2 is used when none is set.
		  if (this.picasaMode)
			  m = new MediaScanLoader(this, scanMount, albumMode, albumBucketId, 3);
		  else if (this.asusWebStorageMode)
			  m = new MediaScanLoader(this, scanMount, albumMode, albumBucketId, 4);
		  else if (this.facebookMode)
			  m = new MediaScanLoader(this, scanMount, albumMode, albumBucketId, 5);
		  else if (this.dropboxMode)
			  m = new MediaScanLoader(this, scanMount, albumMode, albumBucketId, 6);
		  else
			  m = new MediaScanLoader(this, scanMount, albumMode, albumBucketId, 2);
		  return m;
	  }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onLoadFinished(Loader loader, Object data) {
		onAlbumsLoaded(loader, (BucketEntry[]) data);
	}

	public void onLoaderReset(Loader loader) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume, so broadcasts arrive only while the activity is resumed.
		unregisterReceiver(mediaReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file: URI, and without this scheme the filter would not match
		// them.
		filter.addDataScheme("file");
		registerReceiver(mediaReceiver, filter);
	}

}
