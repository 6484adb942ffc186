package com.teltario.photoframe.widgets;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started while widgets are placed. Screen on and off reach only receivers registered in code, so
 * this service keeps the provider's screen receiver registered for as long as it runs.
 */
public class ScreenService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		PhotoFrameWidgetProvider.registerScreenReceiver(this);
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, the reverse of onCreate's order.
		PhotoFrameWidgetProvider.unregisterScreenReceiver(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started; binding gets no binder.
		return null;
	}
}
