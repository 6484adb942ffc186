/*
 * Turns every change reported under the URI it is registered for into a code 1 message on the
 * owning media controller.
 */
package com.teltario.photoframe.widgets;

import android.database.ContentObserver;
import android.os.Handler;

class MediaChangeObserver extends ContentObserver {

	final PhotoFrameMediaController owner;

	MediaChangeObserver(PhotoFrameMediaController controller,
			Handler handler) {
		super(handler);
		this.owner = controller;
	}

	@Override
	public void onChange(boolean selfChange) {
		this.owner.postMessage(1);
	}
}
