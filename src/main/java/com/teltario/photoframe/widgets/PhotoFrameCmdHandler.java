/*
 * Runs on the command controller's background looper and turns each queued code into a widget
 * provider call.
 */
package com.teltario.photoframe.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PhotoFrameCmdHandler extends Handler {

	final PhotoFrameCmdController owner;

	public PhotoFrameCmdHandler(PhotoFrameCmdController controller,
			Looper looper) {
		super(looper);
		this.owner = controller;
	}

	@Override
	public void handleMessage(Message message) {
		int what = message.what;
		// A nonzero arg1 restores the widget the message was queued for, since later setter calls
		// may have changed the position.
		if (message.arg1 != 0)
			this.owner.state.position = message.arg1;
		// Code -1 and codes that applyState rejects do nothing.
		if ((what != -1)
				&& this.owner.applyState(what)) {

			// With the flag off, code 2 updates every widget, and code 4 sends the single stored
			// widget the environment action.
			if (!this.owner.enabled) {
				if (what != 4) {
					PhotoFrameWidgetProvider
							.updateAllWidgets(this.owner.context, null);
					return;
				}
				// set environment for a single widget
				PhotoFrameWidgetProvider
						.updateWidget(
								this.owner.context,
								"com.teltario.photoframe.widgets.SET_ENVIRONMENT",
								this.owner.state.position);
				return;

			}

			// Code 1 refreshes every widget id of the provider; code 3 refreshes only the stored
			// widget.
			if (what == 1) {

				Context context = this.owner.context;
				int[] appWidgetIds = AppWidgetManager
						.getInstance(this.owner.context)
						.getAppWidgetIds(
								new ComponentName(this.owner.context,
										PhotoFrameWidgetProvider.class));
				PhotoFrameWidgetProvider.refreshWidgets(context,
						appWidgetIds);
			} else {
				Context context = this.owner.context;
				int[] appWidgetIds = { this.owner.state.position };
				PhotoFrameWidgetProvider.refreshWidgets(context,
						appWidgetIds);
			}
		}
	}
}
