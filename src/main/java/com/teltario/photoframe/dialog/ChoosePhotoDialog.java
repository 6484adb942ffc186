/*
 * Offers a list of photo sources for a widget and hands the chosen photos back to its caller as a
 * result intent. onCreate probes for the stamp picker. onCreateDialog then picks one of four item
 * arrays, depending on whether a named package and the stamp picker are present and whether the
 * MediaStore holds any images. onClick either builds an "All photos" list straight from the
 * MediaStore or starts the album or stamp picker. onActivityResult tags that picker's result with
 * album-mode and studio-mode flags and forwards it, and FrameConfigureDialog, which starts this
 * activity, reads those flags to choose how the widget stores the photos.
 */
package com.teltario.photoframe.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.teltario.photoframe.R;
import com.teltario.photoframe.picker.ImageQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ChoosePhotoDialog extends Activity implements
		DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

	private static final int DIALOG_SELECT_PHOTO = 4096;
	private static final int MSG_ALBUMPICKER_PICK_ALBUM = 0;
	private static final int MSG_ALBUMPICKER_PICK_PHOTOS = 1;
	private static final int MSG_STAMPPICKER_PICK = 2;

	/**
	 * Set in onCreateDialog and read by onClick: when true, item 2 launches the stamp picker
	 * instead of building the all-photos list.
	 */
	private boolean ephotoAvailable = false;
	/**
	 * Records whether any activity answers the stamp-picker action; it is checked once in each
	 * onCreate.
	 */
	private boolean stampPickerAvailable = false;

	/**
	 * MATCH_DEFAULT_ONLY counts only activities that accept an implicit launch, which is how
	 * launchStampPicker later starts it.
	 */
	private void checkStampPicker() {
		Intent intent = new Intent("ASUS_PHOTO_STAMP_ALBUM_PICKER");
		Context context = getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		ResolveInfo resolveinfo = packageManager.resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveinfo != null) {
			stampPickerAvailable = true;
		} else {
			stampPickerAvailable = false;
		}
	}

	/**
	 * albumMode chooses both the extra sent to the picker and the request code, so
	 * onActivityResult can tell album picks (0) from photo picks (1).
	 */
	private void launchAlbumPicker(boolean albumMode) {
		try {
			ComponentName componentName = new ComponentName("com.teltario.photoframe",
					"com.teltario.photoframe.picker.AlbumPicker");
			Intent intent = new Intent();
			intent.setComponent(componentName);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("album-mode", albumMode);
			startActivityForResult(intent, albumMode ? MSG_ALBUMPICKER_PICK_ALBUM
					: MSG_ALBUMPICKER_PICK_PHOTOS);
		} catch (Exception e) {
			// Fall back to the gallery3d album picker.
			Intent intent = new Intent(
					"com.android.gallery3d.ACTION_PICK_ALBUM");
			intent.setClassName("com.android.gallery3d",
					"com.android.gallery3d.app.AlbumPicker");
			startActivityForResult(intent,
					!albumMode ? MSG_ALBUMPICKER_PICK_PHOTOS
							: MSG_ALBUMPICKER_PICK_ALBUM);
		}
		// Runs after either branch and replaces the default transition with a zoom in and out.
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * Scans the full installed-package list and compares names; an empty or null list gives false.
	 */
	private boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> infos = pm.getInstalledPackages(0);
		List<String> availablePackages = new ArrayList<String>();
		if (infos != null) {
			for (int i = 0; i < infos.size(); ++i) {
				availablePackages.add(infos.get(i).packageName);
			}
		}
		if (availablePackages.contains(packageName)) {
			return true;
		} else {
			return false;
		}
	}

	private void launchStampPicker() {
		Intent intent = new Intent("ASUS_PHOTO_STAMP_ALBUM_PICKER");
		startActivityForResult(intent, MSG_STAMPPICKER_PICK);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Any non-OK result ends this activity without calling setResult, so the caller receives
		// the Activity default, RESULT_CANCELED.
		if (resultCode != Activity.RESULT_OK) {
			finish();
		} else if (requestCode == MSG_ALBUMPICKER_PICK_ALBUM) {
			// The picker's own intent becomes this activity's result with the mode flags added; a
			// null intent finishes with no result set, which the caller sees as cancelled.
			if (intent != null) {
				intent.putExtra("album-mode", true);
				intent.putExtra("studio-mode", false);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			finish();
		} else if (requestCode == MSG_ALBUMPICKER_PICK_PHOTOS) {
			if (intent != null) {
				intent.putExtra("album-mode", false);
				intent.putExtra("studio-mode", false);
				// FrameConfigureDialog matches this exact name and sends these photos to setImageList
				// rather than setImageListMode.
				intent.putExtra("album-name", "Many photos");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			finish();
		} else if (requestCode == MSG_STAMPPICKER_PICK) {
			if (intent != null) {
				// studio-mode true sends the caller down its branch that turns content URIs into
				// file paths.
				intent.putExtra("album-mode", false);
				intent.putExtra("studio-mode", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			finish();
		}
	}

	/**
	 * which is a list index for item taps and a BUTTON_ constant for Cancel; cases 0 to 3 rely on
	 * the order of items in the chosen array.
	 */
	public void onClick(DialogInterface dialog, int which) {
		ArrayList<String> photoList = new ArrayList<String>();
		Cursor photoCursor;
		switch (which) {
		case Dialog.BUTTON_NEGATIVE:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case 2:  // Stamp picker when ePhoto is available, otherwise all photos.
			if (ephotoAvailable) {
				launchStampPicker();
				break;
			}
			photoList = new ArrayList<String>();
			// Builds the same result as case 3: each distinct value from the MediaStore query,
			// shuffled, under the album name "All photos".
			photoCursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					ImageQuery.IMAGE_PROJECTION, null, null, ImageQuery.SORT_ORDER);
			photoCursor.moveToFirst();
			do {
				// Column 1 of ImageQuery.IMAGE_PROJECTION is read as an int and kept as its
				// decimal string; a linear search of the list before each add drops duplicates.
				String uri = Long.toString(photoCursor.getInt(1));
				if (!photoList.contains(uri)) {
					photoList.add(uri);
				}
			} while (photoCursor.moveToNext());
			photoCursor.close();
			// Seeding from nanoTime gives a different order on each run.
			long seed = System.nanoTime();
			Collections.shuffle(photoList, new Random(seed));
			Intent intent1 = new Intent();
			intent1.putExtra("album-name", "All photos");
			intent1.putStringArrayListExtra(Intent.EXTRA_STREAM, photoList);
			intent1.putExtra("album-mode", false);
			intent1.putExtra("studio-mode", false);
			setResult(Activity.RESULT_OK, intent1);
			finish();
			break;
		case 3:  // All photos
			photoList = new ArrayList<String>();
			photoCursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					ImageQuery.IMAGE_PROJECTION, null, null, ImageQuery.SORT_ORDER);
			photoCursor.moveToFirst();
			do {
				String uri = Long.toString(photoCursor.getInt(1));
				if (!photoList.contains(uri)) {
					photoList.add(uri);
				}
			} while (photoCursor.moveToNext());
			photoCursor.close();
			long seed1 = System.nanoTime();
			Collections.shuffle(photoList, new Random(seed1));
			Intent intent = new Intent();
			intent.putExtra("album-name", "All photos");
			intent.putStringArrayListExtra(Intent.EXTRA_STREAM, photoList);
			intent.putExtra("album-mode", false);
			intent.putExtra("studio-mode", false);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case 0:  // Albums
			launchAlbumPicker(true);
			break;
		case 1:  // Photos
			launchAlbumPicker(false);
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkStampPicker();
		// Skipped on restore because the managed dialog comes back with the saved state.
		if (savedInstanceState == null) {
			showDialog(DIALOG_SELECT_PHOTO);
		}
	}

	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(R.string.select_action);
		builder.setNegativeButton(R.string.cancel, this);
		// The query serves only to pick, through getCount, one array of each pair; the cursor is
		// closed before the dialog is built.
		Cursor photoCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				ImageQuery.IMAGE_PROJECTION, null, null, ImageQuery.SORT_ORDER);
		// Both conditions must hold: the package must be installed and the stamp-picker action
		// must have resolved in onCreate.
		if (isPackageInstalled(getApplicationContext(), "com.teltario.ephoto") && stampPickerAvailable) {
			ephotoAvailable = true;
			if (photoCursor.getCount() > 0) {
				builder.setItems(R.array.select_photo_entries, this);
			} else {
				builder.setItems(R.array.select_photo_entries_2, this);
			}
		} else {
			ephotoAvailable = false;
			if (photoCursor.getCount() > 0) {
				builder.setItems(R.array.select_photo_no_gallery_entries, this);
			} else {
				builder.setItems(R.array.select_photo_no_gallery_entries_2, this);
			}
		}
		photoCursor.close();

		builder.setOnKeyListener(this);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Back finishes without setResult, so the caller gets RESULT_CANCELED, the same as a failed
	 * pick.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;

		if ((event.getAction() == KeyEvent.ACTION_UP)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			result = true;
		}
		return result;

	}
}
