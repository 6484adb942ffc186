/*
 * Lets the user pick a frame style for one home-screen widget from a grid in a dialog, then
 * applies it. onCreate reads the widget id from the launching intent and, on a fresh start, shows
 * the dialog. onCreateDialog builds a GridView fed by ChooseFrameAdapter and wires the OK button
 * to ChooseFrameClickListener. applyFrame writes frameStyle into the widget's photo store, then
 * sends an update and a refresh for that single id before finishing. Back cancels without storing
 * anything.
 */
package com.teltario.photoframe.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.teltario.photoframe.R;
import com.teltario.photoframe.widgets.PhotoFrameWidgetProvider;

import java.io.IOException;
import java.io.InputStream;

public class ChooseFrameDialog extends Activity implements
		DialogInterface.OnKeyListener {

	private static final int DIALOG_SETTING = 16384;
	private static final String ACTION_SET_ENVIRONMENT = "com.teltario.photoframe.widgets.SET_ENVIRONMENT";

	/**
	 * Stays INVALID_APPWIDGET_ID unless the intent carries EXTRA_APPWIDGET_ID, and every store,
	 * update and refresh call in applyFrame is keyed by it.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private boolean hasSelection = false;
	/**
	 * Starts at 0 and is the value applyFrame writes, whatever has changed it by then.
	 */
	int frameStyle = 0;
	GridView frameGrid;
	ChooseFrameAdapter frameAdapter;
	Boolean[] checkedStates = null;
	private Context appContext;

	/**
	 * Decodes a raw resource at 16 bits per pixel (RGB_565, no alpha), half the memory of
	 * ARGB_8888. A failure to close the stream is ignored and the decoded bitmap is still
	 * returned.
	 */
	public static Bitmap loadBitmap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Stores the style first, so the SET_ENVIRONMENT update and the widget refresh that follow
	 * read the new frameStyle.
	 */
	public void applyFrame() {
		PhotoFrameWidgetProvider.getWidgetStore(getApplicationContext()).getPhotoStore().setBackground(appWidgetId, frameStyle);
		PhotoFrameWidgetProvider.updateWidget(appContext, ACTION_SET_ENVIRONMENT, appWidgetId);
		int[] appWidgetIds = { appWidgetId };
		PhotoFrameWidgetProvider.refreshWidgets(appContext, appWidgetIds);

		finish();
	}

	/**
	 * Assumes checkedStates already holds an array; each entry is set to false and the length is
	 * unchanged.
	 */
	public void clearChecked() {
		for (int i = 0; i < checkedStates.length; ++i) {
			checkedStates[i] = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// An invalid id finishes at once, before the dialog could store a style for it.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		// A restored instance skips this because the Activity's managed dialog comes back from the
		// saved state, and showing it again would add a second copy.
		if (savedInstanceState == null) {
			showDialog(DIALOG_SETTING);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_SETTING:
			AlertDialog.Builder frameBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			frameBuilder.setPositiveButton(R.string.ok, new ChooseFrameClickListener(this));
			frameBuilder.setOnKeyListener(this);

			View frameTab = getLayoutInflater().inflate(R.layout.asus_activity_frame_tab, null);
			frameAdapter = new ChooseFrameAdapter(this, this);
			frameGrid = (GridView) frameTab.findViewById(R.id.frame_selecton_list);
			frameGrid.setAdapter(frameAdapter);
			frameGrid.setSmoothScrollbarEnabled(true);
			(new Handler()).postAtFrontOfQueue(new ChooseFrameRefreshTask(this));
			frameBuilder.setView(frameTab);
			frameBuilder.setTitle(R.string.frame_style);
			dialog = frameBuilder.create();
			// Outside touches are ignored, so the dialog closes through OK or Back.
			dialog.setCanceledOnTouchOutside(false);
			break;
		default:
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		// Acts on the key release rather than the press and reports RESULT_CANCELED; returning
		// true consumes the event.
		if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			setResult(RESULT_CANCELED);
			finish();
			result = true;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
