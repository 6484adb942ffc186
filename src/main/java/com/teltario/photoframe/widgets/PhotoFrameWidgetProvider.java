/*
 * Drives the home-screen photo-frame widgets: each widget's settings (background, slideshow flag,
 * button mode, photo count) come from the shared PhotoFrameMediaController store, and its view is
 * rebuilt as RemoteViews around a ViewFlipper fed by PhotoFrameWidgetService. Broadcasts arrive in
 * onReceive, which may change the store and then calls updateWidget; that picks the layout by
 * background index and hands an action string to updateViews, which applies the matching change.
 * Alarms drive automatic advance (NEXTPHOTO) and the 5 s arrow hide (HIDE_BUTTON), each keyed by
 * the widget id as request code. The store is built lazily in getWidgetStore and shared through
 * static fields that onDisabled clears when the last widget goes.
 */
package com.teltario.photoframe.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.photoframe.R;

import java.io.File;

public class PhotoFrameWidgetProvider extends AppWidgetProvider {

	/**
	 * Shared by all widgets: each holds the value last computed for whichever widget was processed
	 * most recently, not a per-widget setting.
	 */
	public static boolean slideshowOn;
	public static boolean buttonsVisible;

	/**
	 * Indexed by a widget's stored background value, so valid values are 0 to 3; any other index
	 * leaves the RemoteViews null and skips updateViews.
	 */
	static final int [] layoutIds = new int [] {
		R.layout.asus_photoframe_widget_polaroid,
		R.layout.asus_photoframe_widget_black,
		R.layout.asus_photoframe_widget_wood,
		R.layout.asus_photoframe_widget_ribbon,
	};

	/**
	 * Holds the first provider object constructed; onDisabled resets it so a later construction
	 * takes its place.
	 */
	private static PhotoFrameWidgetProvider instance = null;
	/**
	 * Built lazily by getWidgetStore; updateViews and setButtonVisibility read this field
	 * directly, so they rely on getWidgetStore having run first, as updateWidget and
	 * updateAllWidgets ensure.
	 */
	private static PhotoFrameMediaController widgetStore = null;
	private static BroadcastReceiver screenReceiver = null;
	/**
	 * Refreshed on update and package-added broadcasts; when true, the frame's tap template
	 * targets the ephoto viewer activity explicitly.
	 */
	public static boolean ephotoInstalled = false;
	public boolean widgetFlag = false;
	static Typeface typeface;

	public PhotoFrameWidgetProvider() {
		if(instance == null) {
			instance = this;
		}
	}

    /**
     * Scales by densityDpi over the 160 dpi baseline: at 320 dpi, 24 dp gives 24 × 320 / 160 = 48
     * px.
     */
    public static float dpToPx(float dp, Context context){
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

	public static PhotoFrameMediaController getWidgetStore(Context context) {
		if(widgetStore == null) {
			// The field is assigned before scheduleSlideshow runs, and scheduleSlideshow calls
			// getWidgetStore itself; assigned any later, that call would recurse without end.
			widgetStore = PhotoFrameMediaController.getInstance(context.getApplicationContext());
			ComponentName thisWidget = new ComponentName(context.getApplicationContext(), PhotoFrameWidgetProvider.class);
			int[] attachedWidgets = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(thisWidget);
			// The screen service is started only if at least one widget is placed when the store
			// is first built.
			if (attachedWidgets.length > 0) {
				Intent serviceIntent = new Intent(context.getApplicationContext(), ScreenService.class);
				context.getApplicationContext().startService(serviceIntent);
			}
			scheduleSlideshow(context.getApplicationContext(), attachedWidgets);
		}
		return widgetStore;
	}

	public static void scheduleButtonHide(Context context, int appWidgetId){
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Bundle extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		Intent hide = new Intent("com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION");
		hide.putExtras(extras);

		// The widget id as request code keeps each widget's alarm separate, since extras alone do
		// not make PendingIntents differ.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 
				appWidgetId, hide, 0);

		// Any pending hide for this widget is cleared, so the new one fires 5 s after the latest
		// call.
		if (alarmIntent!=null)
			alarmMgr.cancel(alarmIntent);

		// RTC is wall-clock time and does not wake the device; the hide broadcast arrives 5 s
		// later or when the device next wakes.
		alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, alarmIntent);	
	}

	private static void updateViews(Context context, RemoteViews view, int appWidgetId, String action) {

		try {
			Intent intent = new Intent(context, PhotoFrameWidgetService.class);
			// The widget id in the data URI makes each widget's adapter intent compare unequal, so
			// each widget gets its own adapter binding.
			intent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
			view.setRemoteAdapter( appWidgetId, R.id.my_viewflipper, intent);

			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			// Without ephoto installed the template stays an implicit ACTION_VIEW intent.
			if (ephotoInstalled) {
				viewIntent.setClassName("com.teltario.ephoto", "com.teltario.ephoto.app.EPhoto");
			}	
			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
			// same widget request code.
			PendingIntent viewPendingIntent = PendingIntent.getActivity(context, appWidgetId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			view.setPendingIntentTemplate(R.id.my_viewflipper, viewPendingIntent);

		}catch(NullPointerException ex) {	

		}


		// A null action leaves only the adapter and the tap template applied.
		if (action != null) {

			if(action.equals("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION")){
				// During a slideshow the flipper just advances; on a manual step the arrows are
				// also made opaque and an alarm hides them again 5 s later.
				if (widgetStore.getPhotoStore().isSlideshow(appWidgetId))
					view.showNext(R.id.my_viewflipper);
				else {
					view.showNext(R.id.my_viewflipper);
					// Show buttons
					view.setInt(R.id.photo_last, "setAlpha", 255);
					view.setInt(R.id.photo_next, "setAlpha", 255);
					scheduleButtonHide(context, appWidgetId);	
				}
			}

			else if(action.equals("com.teltario.photoframe.widgets.LASTPHOTO_ACTION")){
				// Mirrors the next-photo case, stepping backwards.
				if (widgetStore.getPhotoStore().isSlideshow(appWidgetId))
					view.showPrevious(R.id.my_viewflipper);
				else {
					view.showPrevious(R.id.my_viewflipper);
					// Show buttons
					view.setInt(R.id.photo_last, "setAlpha", 255);
					view.setInt(R.id.photo_next, "setAlpha", 255);
					scheduleButtonHide(context, appWidgetId);
				}
			}

			else if(action.equals("com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION")){
				// The arrows keep their visibility and only become fully transparent; a later step
				// or SLIDESHOW redraw sets the alpha back to 255.
				view.setInt(R.id.photo_last, "setAlpha", 0);
				view.setInt(R.id.photo_next, "setAlpha", 0);
			}

			else if(action.equals("com.teltario.photoframe.widgets.SET_ENVIRONMENT")){

				// Settings Button
				Bundle extras = new Bundle();
				// Each button's PendingIntent uses the widget id as request code and carries it as
				// an extra, so the receiving side knows which widget was tapped.
				extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				Intent settings = new Intent();
				settings.putExtras(extras);

				settings.setClassName("com.teltario.photoframe", "com.teltario.photoframe.dialog.OptionDialog"); 

				settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent settingsIntent = PendingIntent.getActivity(context, appWidgetId, settings, 0);
				view.setOnClickPendingIntent(R.id.photo_settings, settingsIntent); 

				// Last Photo Button
				Intent lastPhotoIntent = new Intent("com.teltario.photoframe.widgets.LASTPHOTO_ACTION");
				lastPhotoIntent.putExtras(extras);

				PendingIntent lastPendingIntent = PendingIntent.getBroadcast(context,appWidgetId, lastPhotoIntent, 0);
				view.setOnClickPendingIntent(R.id.photo_last, lastPendingIntent); 

				// Next Photo Button
				Intent nextPhotoIntent = new Intent("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION");
				nextPhotoIntent.putExtras(extras);

				PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextPhotoIntent, 0);
				view.setOnClickPendingIntent(R.id.photo_next, nextPendingIntent); 

				// Show Button
				buttonsVisible = widgetStore.getPhotoStore().isShowButton(appWidgetId);
				setButtonVisibility(view, buttonsVisible, appWidgetId);

				if (!widgetStore.getPhotoStore().hasPhotos(appWidgetId)) {
					view.setInt(R.id.photo_canvas_empty,       "setVisibility", View.INVISIBLE);
					view.setInt(R.id.my_viewflipper,      "setVisibility", View.VISIBLE);
					view.setImageViewResource(R.id.photo_canvas_empty, R.drawable.no_frame);
				} else {
					// The message is rendered into a bitmap at 24 dp; at 480 dpi that is 24 × 3 =
					// 72 px.
					final float fontSize = PhotoFrameWidgetProvider.dpToPx(24, context);
					final Bitmap bitmap = PhotoFrameTextRenderer.createTextBitmap(context, context.getString(R.string.no_photos), fontSize);
					view.setInt(R.id.photo_canvas_empty,       "setVisibility", View.VISIBLE);
					view.setInt(R.id.my_viewflipper,      "setVisibility", View.INVISIBLE);
					view.setImageViewBitmap(R.id.photo_canvas_empty, bitmap);
				}

				// Whatever arrows setButtonVisibility showed turn transparent 5 s later.
				scheduleButtonHide(context, appWidgetId);	
			}

			else if(action.equals("com.teltario.photoframe.widgets.SLIDESHOW_ACTION")){

				slideshowOn = widgetStore.getPhotoStore().isSlideshow(appWidgetId);
				// Hide last and next Buttons
				if(slideshowOn || widgetStore.getPhotoStore().getPhotoCount(appWidgetId) <= 1){
					view.setInt(R.id.photo_last, "setVisibility", View.INVISIBLE);
					view.setInt(R.id.photo_next, "setVisibility", View.INVISIBLE);
				}
				else {
					view.setInt(R.id.photo_last, "setVisibility", View.VISIBLE);
					view.setInt(R.id.photo_next, "setVisibility", View.VISIBLE);
					view.setInt(R.id.photo_last, "setAlpha", 255);
					view.setInt(R.id.photo_next, "setAlpha", 255);
				}

				scheduleButtonHide(context, appWidgetId);	
			}
			else if(action.equals("com.teltario.photoframe.widgets.SET_EMPTYVIEW")) {
				// Swaps the flipper for a rendered no-photos message; HIDE_EMPTYVIEW reverses this
				// and puts the frame drawable back.
				view.setInt(R.id.photo_canvas_empty,       "setVisibility", View.VISIBLE);
				view.setInt(R.id.my_viewflipper,      "setVisibility", View.INVISIBLE);
				final float fontSize = PhotoFrameWidgetProvider.dpToPx(24, context);
				final Bitmap bitmap = PhotoFrameTextRenderer.createTextBitmap(context, context.getString(R.string.no_photos), fontSize);
				view.setImageViewBitmap(R.id.photo_canvas_empty, bitmap);
			}
			else if(action.equals("com.teltario.photoframe.widgets.HIDE_EMPTYVIEW")) {
				view.setInt(R.id.photo_canvas_empty,       "setVisibility", View.INVISIBLE);
				view.setInt(R.id.my_viewflipper,      "setVisibility", View.VISIBLE);
				view.setImageViewResource(R.id.photo_canvas_empty, R.drawable.no_frame);
			}
		}
	}

	public static void updateAllWidgets(Context context, String action ) {

		ComponentName thisWidget = new ComponentName(context, PhotoFrameWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		for (int i = 0; i < appWidgetIds.length; i++) {
			int widgetId = appWidgetIds[i];
			// Each widget's layout comes from its own background index, so widgets on one screen
			// can show different frame styles.
			int layout_id = getWidgetStore(context).getPhotoStore().getBackground(widgetId);
			RemoteViews view = null;
			try {
				view = new RemoteViews(context.getPackageName(), layoutIds[layout_id]);
			} catch (ArrayIndexOutOfBoundsException ex) {
			}

			if (view != null) {
				updateViews(context, view, widgetId, action);
			}
			AppWidgetManager.getInstance(context).updateAppWidget(widgetId, view);
		}
	}

	public static void updateWidget(Context context, String action, int widgetId) {

		int layout_id = getWidgetStore(context).getPhotoStore().getBackground(widgetId);
		RemoteViews view = null;
		try {
			view = new RemoteViews(context.getPackageName(), layoutIds[layout_id]);
		} catch (ArrayIndexOutOfBoundsException ex) {
		}

		if (view != null) {
			updateViews(context, view, widgetId, action);
		}
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, view);
	}

	public static void scheduleSlideshow(Context context, int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {
			// Builds the same NEXTPHOTO PendingIntent as the slideshow toggle in onReceive, so
			// registering and removing here act on that widget's one advance alarm.
			slideshowOn = getWidgetStore(context).getPhotoStore().isSlideshow(appWidgetIds[i]);
			Bundle extras = new Bundle();
			extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			Intent next = new Intent("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION");
			next.putExtras(extras);
			PendingIntent intent = PendingIntent.getBroadcast(context, 
					appWidgetIds[i], next, 0);
			if(slideshowOn)
				PhotoFrameWidgetService.registerAlarm(context, intent);
			else
				PhotoFrameWidgetService.removeAlarm(context, intent);
		}
	}

	public static void setButtonVisibility(RemoteViews view, boolean show, int appWidgetId) {

		// With more than one photo, showing depends on slideshow mode and hiding removes only the
		// settings button, leaving the arrows as they were. With one or no photos the arrows are
		// always hidden and the flag only toggles the settings button.
		if(widgetStore.getPhotoStore().getPhotoCount(appWidgetId) > 1) {
			if(show) {					
				// For 5 photos with the flag on: slideshow running shows only settings; slideshow
				// off shows settings plus opaque arrows.
				if(widgetStore.getPhotoStore().isSlideshow(appWidgetId)) { // in slideshow
					view.setInt(R.id.photo_settings, "setVisibility", View.VISIBLE);
					view.setInt(R.id.photo_last, "setVisibility", View.INVISIBLE);
					view.setInt(R.id.photo_next, "setVisibility", View.INVISIBLE);
				} else {					// not in slideshow
					view.setInt(R.id.photo_settings, "setVisibility", View.VISIBLE);
					view.setInt(R.id.photo_last, "setVisibility", View.VISIBLE);
					view.setInt(R.id.photo_next, "setVisibility", View.VISIBLE);
					view.setInt(R.id.photo_last, "setAlpha", 255);
					view.setInt(R.id.photo_next, "setAlpha", 255);
				}	
			} else {
				view.setInt(R.id.photo_settings, "setVisibility", View.INVISIBLE);
			}
		}
		else {
			if(show) {
				view.setInt(R.id.photo_settings, "setVisibility", View.VISIBLE);
				view.setInt(R.id.photo_last, "setVisibility", View.INVISIBLE);
				view.setInt(R.id.photo_next, "setVisibility", View.INVISIBLE);
			} else {
				view.setInt(R.id.photo_settings, "setVisibility", View.INVISIBLE);
				view.setInt(R.id.photo_last, "setVisibility", View.INVISIBLE);
				view.setInt(R.id.photo_next, "setVisibility", View.INVISIBLE);	
			}

		}
	}

    /**
     * Deletes only the direct children; a non-empty subfolder is left, and with deleteDir the
     * folder itself goes only once it is empty.
     */
    private void deleteFiles(String path, boolean deleteDir) {

        File dir = new File(path);
        File fileNames[];
        if (dir.exists()) {

        	fileNames = dir.listFiles();
        	// listFiles gives null for a folder that cannot be read.
        	if (fileNames != null) {
                for (File file : fileNames) {
                	file.delete();
                }
        	}
            if(deleteDir)
            	dir.delete();
        }
    }

	/**
	 * Builds an intent with the same action and request code as scheduleButtonHide, so cancel
	 * matches that pending alarm.
	 */
	public static void cancelButtonHide(Context context, int appWidgetId) {

		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Bundle extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		Intent hide = new Intent("com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION");
		hide.putExtras(extras);

		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 
				appWidgetId, hide, 0);

		if (alarmIntent!=null)
			alarmMgr.cancel(alarmIntent);	
	}

	/**
	 * Removes only the advance alarms; the stored slideshow flags stay, so scheduleSlideshow can
	 * restore them later.
	 */
	public static void cancelSlideshow(Context context, int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {
			Bundle extras = new Bundle();
			extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			Intent next = new Intent("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION");
			next.putExtras(extras);
			PendingIntent intent = PendingIntent.getBroadcast(context, 
					appWidgetIds[i], next, 0);
			PhotoFrameWidgetService.removeAlarm(context, intent);
		}
	}

	public static boolean isEphotoInstalled(Context context) {

		// getPackageInfo throws NameNotFoundException when the package is absent, which leaves the
		// result false.
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo("com.teltario.ephoto", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installed;
	}

	public static void registerScreenReceiver(Context context) {

		// A receiver registered earlier is replaced, not doubled.
		unregisterScreenReceiver(context);
		screenReceiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		// The application context accepts receivers where the provider's own context does not.
		context.getApplicationContext().registerReceiver(screenReceiver, filter);
	}

	public static void refreshWidgets(Context context, int [] appWidgetIds) {

		// Each widget's collection data is reloaded and its controls rebuilt, with a 500 ms sleep
		// on the calling thread after each one; with 4 widgets the call blocks for about 2 s
		// before the slideshow alarms are rescheduled.
		for(int i = 0; i < appWidgetIds.length; i++) {

			AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.my_viewflipper);
			updateWidget(context, "com.teltario.photoframe.widgets.SET_ENVIRONMENT", appWidgetIds[i]);
			
			 try {
			        Thread.sleep(500);
			    }
			    catch (InterruptedException ex) {
			        ex.printStackTrace();
			    }
		} 
		PhotoFrameWidgetProvider.scheduleSlideshow(context, appWidgetIds);
	}

	public static void unregisterScreenReceiver(Context context) {

		// Does nothing when no receiver is registered; clearing the field lets
		// registerScreenReceiver create a fresh one.
		if (screenReceiver != null) {
			context.getApplicationContext().unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
	}

	public void clearWidgetCache(Context context) {

		// The hidden external folder is removed with its contents, while the app files directory
		// is emptied but kept.
		deleteFiles(Environment.getExternalStorageDirectory()+"/.PhotoWidget/", true);
		deleteFiles(context.getFilesDir().toString(), false);
	}

	@Override  
	public void onDeleted(Context context, int[] appWidgetIds) {

		super.onDeleted(context, appWidgetIds);

		// Both alarms of each removed widget are cancelled, then its rows are dropped from the
		// store.
		cancelSlideshow(context, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++)
			cancelButtonHide(context, appWidgetIds[i]);
		getWidgetStore(context).getPhotoStore().deleteRows(appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {

		super.onDisabled(context);

		// Runs when the last widget is removed: stops the screen service, wipes cached files and
		// destroys the store; nulling the statics lets a later getWidgetStore rebuild everything.
		Intent serviceIntent = new Intent(context, ScreenService.class);
		context.stopService(serviceIntent);
		
		clearWidgetCache(context);

		if (widgetStore != null) {
			widgetStore.destroy();
			widgetStore = null;
		}
		instance = null;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String action = intent.getAction();

		// Delete and disable broadcasts do not rebuild the store here; super.onReceive has already
		// routed them to onDeleted or onDisabled, and onDisabled destroys it.
		if (!action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				&& !action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			widgetStore = getWidgetStore(context);
		}

		if(action.equals("com.teltario.photoframe.widgets.SLIDESHOW_ACTION")){
			// A missing widget id extra defaults to 0.
			int appWidgetid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

			// Toggles the stored flag, saved as 1 or 0: a running slideshow is stopped and its
			// advance alarm removed, otherwise it starts and the alarm is registered.
			slideshowOn = widgetStore.getPhotoStore().isSlideshow(appWidgetid);

			if(slideshowOn) {	// in slideshow

				slideshowOn = false;
				widgetStore.getPhotoStore().setSlideshow(appWidgetid, slideshowOn?1:0);

				Bundle extras = new Bundle();
				extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetid);
				Intent next = new Intent("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION");
				next.putExtras(extras);
				PendingIntent intervalIntent = PendingIntent.getBroadcast(context, 
						appWidgetid, next, 0);

				PhotoFrameWidgetService.removeAlarm(context, intervalIntent);
			}

			else {										// not in slideshow

				slideshowOn = true;
				widgetStore.getPhotoStore().setSlideshow(appWidgetid, slideshowOn?1:0);
				Bundle extras = new Bundle();
				extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetid);
				Intent next = new Intent("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION");
				next.putExtras(extras);
				PendingIntent intervalIntent = PendingIntent.getBroadcast(context, 
						appWidgetid, next, 0);

				PhotoFrameWidgetService.registerAlarm(context, intervalIntent);

			}

			updateWidget(context, "com.teltario.photoframe.widgets.SLIDESHOW_ACTION", appWidgetid);
		}

		else if(action.equals("com.teltario.photoframe.widgets.SHOW_BUTTON_ACTION")){

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			// The button mode extra defaults to 0 when absent and is stored as given.
			int mode = intent.getIntExtra("button-mode", 0);

			widgetStore.getPhotoStore().setShowButton(appWidgetId, mode);
			updateWidget(context, "com.teltario.photoframe.widgets.SHOW_BUTTON_ACTION", appWidgetId);
		}

		else if(action.equals("com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION")){

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			updateWidget(context, "com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION", appWidgetId);
		} 

		else if(action.equals("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION")){
			int appWidgetid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			updateWidget(context, "com.teltario.photoframe.widgets.NEXTPHOTO_ACTION", appWidgetid);	
		}		

		else if(action.equals("com.teltario.photoframe.widgets.LASTPHOTO_ACTION")){
			int updatedId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			updateWidget(context, "com.teltario.photoframe.widgets.LASTPHOTO_ACTION", updatedId);
		}
		
		else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// Any package install re-checks for ephoto and rebuilds every widget, so the tap
			// template follows the result.
			ephotoInstalled = isEphotoInstalled(context);
			updateAllWidgets(context.getApplicationContext(), "com.teltario.photoframe.widgets.SET_ENVIRONMENT" );
		}

		// first time register or resize
		else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
			// After the redraw, the screen receiver is registered once while none is held; a
			// failure is logged rather than thrown.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			updateWidget(context, "com.teltario.photoframe.widgets.SET_ENVIRONMENT", appWidgetId);
			try {
				if (screenReceiver == null)
					registerScreenReceiver(context);
			} catch(Exception ex) {
				Log.d("PhotoFrameWidgetProvider", "registerMyReceiver exception = " + ex.toString());
			}
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetMgr, int[] appWidgetIds) {

		super.onUpdate(context, appWidgetMgr, appWidgetIds);

		try {
			// Rows are ensured for the given ids before updateAllWidgets reads each widget's
			// background and settings from the store.
			ephotoInstalled = isEphotoInstalled(context);
			
			widgetStore = getWidgetStore(context);
			widgetStore.getPhotoStore().ensureRows(appWidgetIds);
					
			updateAllWidgets(context, "com.teltario.photoframe.widgets.SET_ENVIRONMENT" );
			
		}catch(NullPointerException ex) {	

		}

	}

	/**
	 * Screen on and off broadcasts reach only receivers registered at runtime, which is how
	 * registerScreenReceiver attaches this one.
	 */
	public static class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Screen off cancels the advance alarms without touching the stored flags; screen on
			// reschedules from those flags and redraws every widget.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) ) {
				
				ComponentName thisWidget = new ComponentName(context, PhotoFrameWidgetProvider.class);
				int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
				PhotoFrameWidgetProvider.scheduleSlideshow(context, appWidgetIds);
				PhotoFrameWidgetProvider.updateAllWidgets(context, "com.teltario.photoframe.widgets.SET_ENVIRONMENT");
			}

			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ) {
				
				ComponentName thisWidget = new ComponentName(context, PhotoFrameWidgetProvider.class);
				int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
				PhotoFrameWidgetProvider.cancelSlideshow(context, appWidgetIds);
			}
			
			else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED) ) {

				ComponentName thisWidget = new ComponentName(context, PhotoFrameWidgetProvider.class);
				int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
				
				PhotoFrameWidgetProvider.scheduleSlideshow(context, appWidgetIds);
				
				// Message 4 is posted through the store for each widget, 500 ms after the change.
				for(int i = 0; i < appWidgetIds.length; i++) 
					PhotoFrameWidgetProvider.getWidgetStore(context).scheduleMessageDelayed(
							4, appWidgetIds[i], 500);
			}
			
			else if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
		
				ComponentName thisWidget = new ComponentName(context, PhotoFrameWidgetProvider.class);
				int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
				
				PhotoFrameWidgetProvider.scheduleSlideshow(context, appWidgetIds);

				// The redraw waits 5 s on the store's thread, not on the receiver's.
				for(int i = 0; i < appWidgetIds.length; i++) 
					PhotoFrameWidgetProvider.getWidgetStore(context).scheduleMessageDelayed(
							4, appWidgetIds[i], 5000);
			}	
		}
	}
}
