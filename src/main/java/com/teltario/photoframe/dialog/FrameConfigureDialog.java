/*
 * Configures a newly added photo-frame widget: the user picks a frame in a grid dialog and a photo
 * source through ChoosePhotoDialog, started by launchPhotoPicker, and the returned selection is
 * stored for the widget id. onCreate locks the screen orientation, takes the
 * PhotoFrameMediaController singleton and reads the widget id, and onCreateDialog wires OK and
 * Cancel to separate listener classes. onActivityResult maps the picker's album-mode and
 * studio-mode flags to setSingleImage, setImageList or setImageListMode, then scheduleFinish marks
 * the widget configured and ends the activity after a delay. If the activity stops before
 * configured is set, onStop deletes the widget id.
 */
package com.teltario.photoframe.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.MediaColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import com.teltario.photoframe.R;
import com.teltario.photoframe.widgets.PhotoFrameMediaController;

import java.util.ArrayList;
import java.util.Timer;

public class FrameConfigureDialog extends Activity implements DialogInterface.OnKeyListener {
	private static final int DIALOG_SETTING = 16384;
	private static final int MSG_CHOOSE_PHOTO = 10;
	/**
	 * Host id given to AppWidgetHost in onStop when it deletes an unconfigured widget id.
	 */
	private static final int APPWIDGET_HOST_ID = 1;

	/**
	 * Set only in scheduleFinish; while it is false, onStop deletes the widget id.
	 */
	private boolean configured = false;
	/**
	 * Keys every photo-store write and the OK result; an invalid value ends the activity in
	 * onCreate.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	int frameIndex = 0;

	private DisplayMetrics displayMetrics;
	private WindowManager windowManager;

	/**
	 * Returns the orientation that matches the current display, so it can be locked. When rotation
	 * and dimensions agree, as on a phone held upright, the first two branches apply: 720x1280 at
	 * ROTATION_0 gives PORTRAIT. Anything else falls to the last branch, where each rotation maps
	 * one step round. For example, a 1280x800 tablet at ROTATION_0 gives LANDSCAPE, and the same
	 * tablet at ROTATION_90 reports 800x1280, fails the width-over-height test and gives
	 * REVERSE_PORTRAIT.
	 */
	public static int getScreenOrientation(WindowManager windowManager) {
		int rotation = windowManager.getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (height > width)) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				Log.e("FrameConfigureDialog", "Unknown screen orientation. Defaulting to portrait.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		} else if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (width > height)) {
			switch (rotation) {
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				Log.e("FrameConfigureDialog", "Unknown screen orientation. Defaulting to portrait.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		} else {
			// Reached when rotation and dimensions disagree, for example ROTATION_0 with width
			// greater than height, so the device's natural orientation is treated as landscape.
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				Log.e("FrameConfigureDialog", "Unknown screen orientation. Defaulting to landscape.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * The same RGB_565 decode as ChooseFrameDialog's, which does the work.
	 */
	public static Bitmap loadBitmap(Context context, int resId) {
		return ChooseFrameDialog.loadBitmap(context, resId);
	}

	/**
	 * configured must become true before the activity stops, or onStop deletes the widget id. The
	 * result reports the configured widget id; the finish runs 600 ms later from the Timer's thread.
	 */
	private void scheduleFinish() {
		configured = true;
		// Turns on the button and animation flags and sets the photo alpha to 255 for this widget
		// before the result is sent.
		widgetController.getPhotoStore().setShowButton(appWidgetId, 1);
		widgetController.getPhotoStore().setAnimation(appWidgetId, 1);
		widgetController.getPhotoStore().setPhotoAlpha(appWidgetId, 255);
		setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		new Timer().schedule(new FinishActivityTask(this), 600L);
	}

	/**
	 * The picker's result comes back to onActivityResult under MSG_CHOOSE_PHOTO.
	 */
	public void launchPhotoPicker() {
		ComponentName componentName = new ComponentName("com.teltario.photoframe", "com.teltario.photoframe.dialog.ChoosePhotoDialog");
		Intent intent = new Intent();
		intent.setComponent(componentName);
		startActivityForResult(intent, MSG_CHOOSE_PHOTO);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * Reports RESULT_CANCELED and leaves configured false, so the onStop that follows finishing
	 * deletes the widget id.
	 */
	public void cancelAndFinish() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Requires checkedStates to hold an array first; resets each entry to false.
	 */
	public void clearChecked() {
		for (int i = 0; i < checkedStates.length; ++i) {
			checkedStates[i] = false;
		}
	}

	Boolean[] checkedStates = null;

	/**
	 * Singleton taken in onCreate and cleared in onDestroy; onActivityResult and scheduleFinish
	 * write the widget's photo settings through it.
	 */
	PhotoFrameMediaController widgetController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		displayMetrics = new DisplayMetrics();
		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		// Locks the activity to the orientation it opens in, so turning the device does not change
		// it during configuration.
		setRequestedOrientation(getScreenOrientation(windowManager));

		widgetController = PhotoFrameMediaController.getInstance(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.d("FrameConfigureDialog", "INVALID_APPWIDGET_ID activity finish !!");
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		// A restored instance skips this because the managed dialog comes back with the saved
		// state.
		if (savedInstanceState == null) {
			showDialog(DIALOG_SETTING);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// The adapter is created whatever the id is, though only DIALOG_SETTING uses it.
		final FrameConfigureAdapter frameConfigureAdapter = new FrameConfigureAdapter(this, this);
		switch (id) {
		case DIALOG_SETTING:
			AlertDialog.Builder frameBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			frameBuilder.setNegativeButton(R.string.cancel, new FrameConfigureSecondaryClickListener(this));
			frameBuilder.setPositiveButton(R.string.ok, new FrameConfigurePrimaryClickListener(this));
			frameBuilder.setOnKeyListener(this);

			View frameTab = getLayoutInflater().inflate(R.layout.asus_activity_frame_tab, null);
			GridView frameGrid = (GridView) frameTab.findViewById(R.id.frame_selecton_list);
			frameGrid.setAdapter(frameConfigureAdapter);
			frameGrid.setSmoothScrollbarEnabled(true);
			(new Handler()).postAtFrontOfQueue(new FrameConfigureRefreshTask(this, frameGrid, frameConfigureAdapter));
			frameBuilder.setView(frameTab);
			frameBuilder.setTitle(R.string.frame_style);
			dialog = frameBuilder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		default:
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		widgetController = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled or failed pick cancels the whole configuration, and the stop that follows
		// deletes the widget id because configured is still false.
		if (resultCode != Activity.RESULT_OK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			switch (requestCode) {
			case MSG_CHOOSE_PHOTO:
				// An OK result with a null intent does nothing here, leaving the activity running
				// with no result set.
				if (resultCode == Activity.RESULT_OK && intent != null) {
					// album-mode defaults to true, so a picker that omits it is treated as an
					// album pick.
					boolean isAlbumMode = intent.getBooleanExtra("album-mode", true);
					boolean isWebSource = intent.getBooleanExtra("isWebSource", false);
					boolean isPicasaSource = intent.getBooleanExtra("isPicasa", false);
					boolean isASUSWebStorage = intent.getBooleanExtra("isAsusWebStorage", false);
					boolean isStandardPhotos = intent.getBooleanExtra("studio-mode", false);
					boolean isAllPhoto = intent.getBooleanExtra("allphoto-mode", false);
					// Album picks without studio-mode go to setSingleImage (local, album-path) or
					// setImageList (web, EXTRA_STREAM). Photo lists without studio-mode go to
					// setImageList or setImageListMode by name, so "All photos" from
					// ChoosePhotoDialog ends in setImageListMode. Studio-mode lists are turned
					// into paths first.
					if (isAlbumMode && !isStandardPhotos) {
						if (!isWebSource) {
							String albumName = intent.getStringExtra("album-name");
							String albumPath = intent.getStringExtra("album-path");
							widgetController.setSingleImage(albumPath, albumName, appWidgetId);
						} else {
							String albumName = intent.getStringExtra("album-name");
							ArrayList<String> uris = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
							widgetController.setImageList(uris, albumName, appWidgetId);
						}
					} else if (!isAlbumMode && !isStandardPhotos) {
						String albumName = intent.getStringExtra("album-name");
						ArrayList<String> uris = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
						// Requires album-name here. ChoosePhotoDialog sets it on both of its photo
						// paths, and "Many photos" selects setImageList.
						if (albumName.equals("Many photos")) {
							widgetController.setImageList(uris, albumName, appWidgetId);
						} else {
							widgetController.setImageListMode(uris, albumName, appWidgetId);
						}
					} else if (isStandardPhotos) {
						String albumName = intent.getStringExtra("album-name");
						ArrayList<String> content = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
						// Resolve each content URI to its file path.
						final ArrayList<String> contentPaths = new ArrayList<String>();
						for (int i = 0; i < content.size(); i++) {
							// Each URI is queried on its own and the DATA column of its first row
							// is kept, so contentPaths stays in the same order as content.
							Cursor cursor = getContentResolver().query(
									Uri.parse(content.get(i)), null, null, null, null);
							cursor.moveToFirst();
							contentPaths.add(cursor.getString(cursor.getColumnIndex(MediaColumns.DATA)));
							cursor.close();
						}
						widgetController.setImageList(contentPaths, albumName, appWidgetId);
					}
					// Every OK result with an intent reaches this, whichever branch ran, so the
					// widget is marked configured and its id returned.
					scheduleFinish();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// configured is false unless scheduleFinish ran, so leaving during the dialog or after a
		// cancel removes the never-configured widget id through AppWidgetHost.
		if (!configured) {
			AppWidgetHost appWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
			appWidgetHost.deleteAppWidgetId(appWidgetId);
			finish();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		// Back finishes with no setResult, so the caller gets RESULT_CANCELED, and onStop then
		// deletes the id unless scheduleFinish already ran.
		if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			result = true;
		}
		return result;
	}
}
