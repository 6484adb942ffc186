/*
 * Gives widget collection views a StackRemoteViewsFactory, and starts or cancels a repeating alarm
 * that fires a given pending intent.
 */
package com.teltario.photoframe.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class PhotoFrameWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {

		return (new StackRemoteViewsFactory(this.getApplicationContext(),
				intent));
	}

	/**
	 * Cancels any alarm for the intent, then repeats on RTC, which does not wake the device, using
	 * one random interval for both the first delay and the period.
	 */
	public static synchronized void registerAlarm(Context context,
			PendingIntent pendingIntent) {

		Log.d("PhotoFrameWidgetService", "((registerService))");
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
		}
		// Math.random is in [0, 1), so the delay falls between 6000 and 8499 ms.
		int delay = 6000 + (int) (Math.random() * 2500);
		alarmManager.setRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + delay, delay, pendingIntent);
	}

	/**
	 * A null intent does nothing.
	 */
	public static synchronized void removeAlarm(Context context,
			PendingIntent pendingIntent) {

		if (pendingIntent != null) {
			Log.d("PhotoFrameWidgetService", "((removeService))");
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}

}
