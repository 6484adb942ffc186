/*
 * Does the same work as the command controller, and also watches the external MediaStore images
 * collection. Each media change goes through MediaChangeObserver to postMessage(1), which restarts
 * a 7000 ms wait, so a burst of changes ends in one refresh of all widgets on the background
 * thread. The setters write a widget's settings to PhotoFrameDbHelper and queue code 3 for that
 * widget through state.position. destroy must be called to unregister the observer, close the
 * store and stop the thread; it also clears the shared instance.
 */
package com.teltario.photoframe.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;

import com.teltario.photoframe.picker.PhotoFrameDbHelper;

import java.util.ArrayList;

public class PhotoFrameMediaController {

	/**
	 * Shared controller; set to null by destroy.
	 */
	private static PhotoFrameMediaController instance = null;
	Context context = null;
	PhotoFrameMediaState state = null;
	private Handler handler = null;
	private ContentObserver observer = null;
	private String source;
	private String label;
	private PhotoFrameDbHelper photoStore;
	/**
	 * Written by applyState and read by PhotoFrameMediaHandler straight after, on the handler
	 * thread.
	 */
	boolean enabled = false;
	private int refreshDelay = -1;

	public PhotoFrameMediaController(Context context) {

		// With no Handler, onChange runs on whatever thread delivers the change, and postMessage
		// hands the work to the background looper.
		this.observer = new MediaChangeObserver(this, null);
		this.context = context;
		this.state = new PhotoFrameMediaState(this);
		this.photoStore = new PhotoFrameDbHelper(context.getApplicationContext());

		try {
			this.refreshDelay = 500;
		} catch (Resources.NotFoundException e) {
			this.refreshDelay = -1;
		}
		HandlerThread handlerThread = new HandlerThread(
				"PhotoFrameCmdThread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		this.handler = new PhotoFrameMediaHandler(this,
				handlerThread.getLooper());

		// The observer is registered once the handler exists, and stays until destroy calls
		// unregisterObserver.
		registerObserver(this.context.getContentResolver());
	}

	public static PhotoFrameMediaController getInstance(Context context) {

		if (instance == null)
			instance = new PhotoFrameMediaController(context);
		return instance;
	}

	void postMessage(int what) {
		// Each message carries the widget in arg1, so code 3 messages, one per widget, are all kept.
		if (what != 3)
			this.handler.removeMessages(what);
		Message message = Message.obtain();
		message.what = what;
		message.arg1 = this.state.position;

		// For example, media changes at 0, 2 and 4 s each remove the previous code 1 message, so
		// one refresh of all widgets runs at 11 s.
		if (what == 1) {
			this.handler.sendMessageDelayed(message, 7000L);
			return;
		}

		if (what == 4) {
			this.handler.sendMessageDelayed(message, 3000L);
			return;
		}

		this.handler.sendMessage(message);
	}

	private void registerObserver(ContentResolver contentResolver) {

		// Passing true for descendants also reports changes to single image URIs under the
		// collection.
		contentResolver.registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				this.observer);
	}

	// Codes 1 and 3 refresh widgets, 2 and 4 update them without refreshing.
	final boolean applyState(int what) {

		boolean isSuccess = false;

		// The flag is cleared first, so an unknown code leaves it false and returns false, and the
		// handler then does nothing.
		this.enabled = false;
		switch (what) {
		default:
			break;
		case 1:
			this.enabled = true;
			isSuccess = true;
			break;
		case 2:
			isSuccess = true;
			break;
		case 3:
			this.enabled = true;
			isSuccess = true;
			break;
		case 4:
			this.enabled = false;
			isSuccess = true;
			break;
		}

		return isSuccess;
	}

	/**
	 * Unregistering first stops change callbacks from posting new messages after the queue is
	 * cleared and the looper quits.
	 */
	public void destroy() {

		unregisterObserver();
		closeStore();
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
			this.handler.getLooper().quit();
		}
		instance = null;
	}

	/**
	 * Unlike postMessage, this keeps earlier messages with the same code and takes arg1 from the
	 * caller; an arg1 of 0 keeps the handler's current position.
	 */
	public void scheduleMessageDelayed(int what, int arg1,
			long delayMillis) {
		Message message = Message.obtain();
		message.what = what;
		message.arg1 = arg1;
		this.handler.sendMessageDelayed(message, delayMillis);
	}

	/**
	 * A null source is ignored; otherwise the store gets flag 1, the title and the source as album
	 * id, and code 3 is queued for this widget.
	 */
	public void setSingleImage(String source, String label,
			int widgetId) {

		if (source == null)
			return;
		this.photoStore.setIsAlbum(widgetId, 1);
		this.photoStore.setAlbumTitle(widgetId, label);
		this.photoStore.setAlbumId(widgetId, source);
		this.source = source;
		this.label = label;
		this.state.position = widgetId;
		postMessage(3);
	}

	/**
	 * Flag 0 mode: the store gets the list, its size as count and an empty album id; a null list
	 * is ignored.
	 */
	public void setImageList(ArrayList<String> images,
			String label, int widgetId) {
		if (images == null)
			return;

		this.photoStore.setIsAlbum(widgetId, 0);
		this.photoStore.setAlbumPaths(widgetId, images);
		this.photoStore.setCount(widgetId, images.size());
		this.photoStore.setAlbumTitle(widgetId, label);
		this.photoStore.setAlbumId(widgetId, "");
		this.label = label;
		this.source = null;
		// This must come before postMessage, which reads it into arg1.
		this.state.position = widgetId;

		postMessage(3);
	}

	/**
	 * Uses the same observer instance that registerObserver added.
	 */
	public void unregisterObserver() {
		this.context.getContentResolver().unregisterContentObserver(
				this.observer);
	}

	/**
	 * Flag 2 mode writes the list without a count.
	 */
	public void setImageListMode(ArrayList<String> images,
			String label, int widgetId) {

		if (images == null)
			return;

		this.photoStore.setIsAlbum(widgetId, 2);
		this.photoStore.setAlbumPaths(widgetId, images);
		this.photoStore.setAlbumTitle(widgetId, label);
		this.photoStore.setAlbumId(widgetId, "");
		this.label = label;
		this.source = null;
		this.state.position = widgetId;
		postMessage(3);
	}

	public void closeStore() {
		if (this.photoStore != null)
			this.photoStore.close();
	}

	/**
	 * The returned helper is the one closeStore closes, so callers must not use it after destroy.
	 */
	public PhotoFrameDbHelper getPhotoStore() {
		return this.photoStore;
	}
}
