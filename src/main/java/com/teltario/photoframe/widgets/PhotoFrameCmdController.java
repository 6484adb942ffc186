/*
 * Saves a widget's photo source settings through PhotoFrameDbHelper and queues numbered codes to a
 * background handler thread, where PhotoFrameCmdHandler turns each code into a widget provider
 * call. The setters write the store, then put the target widget id in state.position, and
 * scheduleMessage copies that id into the message's arg1. The handler calls applyState, which sets
 * the shared enabled flag, and reads that flag at once to choose between updating and refreshing.
 * getInstance creates one shared controller lazily; destroy stops the thread and clears it, so the
 * next getInstance builds a new controller.
 */
package com.teltario.photoframe.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.teltario.photoframe.picker.PhotoFrameDbHelper;

import java.util.ArrayList;

public class PhotoFrameCmdController {

	/**
	 * Shared controller; set to null by destroy.
	 */
	private static PhotoFrameCmdController instance = null;
	Context context = null;
	PhotoFrameCmdState state = null;
	private Handler handler = null;
	private String source;
	private String label;
	private PhotoFrameDbHelper photoStore;
	/**
	 * Written by applyState and read by the handler straight after, both on the handler thread.
	 */
	boolean enabled = false;


	public PhotoFrameCmdController(Context context) {
		
		this.context = context;
		this.state = new PhotoFrameCmdState(this);
		this.photoStore = new PhotoFrameDbHelper(context.getApplicationContext());

		// All codes are handled one at a time, in posting order, on this background looper.
		HandlerThread handlerThread = new HandlerThread(
				"PhotoFrameCmdThread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		this.handler = new PhotoFrameCmdHandler(this,
				handlerThread.getLooper());
	}

	public static PhotoFrameCmdController getInstance(Context context) {
		if (instance == null)
			instance = new PhotoFrameCmdController(context);
		return instance;
	}

	private void scheduleMessage(int what) {
		// One message per code is queued, and re-posting restarts its delay; each message carries
		// the widget in arg1, so code 3 messages, one per widget, are all kept.
		if (what != 3)
			this.handler.removeMessages(what);
		Message message = Message.obtain();
		message.what = what;
		message.arg1 = state.position;

		// Code 1 waits 7000 ms and code 4 waits 3000 ms; other codes go out at once. For example,
		// two code 1 posts 5 s apart drop the first, and one refresh runs 12 s after the start.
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

	// Codes 1 and 3 refresh widgets, 2 and 4 update them without refreshing.
	final boolean applyState(int what) {

		boolean isSuccess = false;

		// The flag is cleared first, so an unknown code leaves it false and returns false, and the
		// handler then does nothing.
		enabled = false;
		switch (what) {
		default:
			break;
		case 1:
			enabled = true;
			isSuccess = true;
			break;
		case 2:
			isSuccess = true;
			break;
		case 3:
			enabled = true;
			isSuccess = true;
			break;
		case 4:
			enabled = false;
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * The store is closed and queued messages are dropped before the looper quits.
	 */
	public void destroy() {
		closeStore();
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
			this.handler.getLooper().quit();
		}
		instance = null;
	}

	/**
	 * A null source is ignored; otherwise the store gets flag 1, the title and the source as album
	 * id.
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
		// This must come before scheduleMessage, which reads it into arg1.
		state.position = widgetId;

		scheduleMessage(3);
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
		state.position = widgetId;
		scheduleMessage(3);
	}

	public void closeStore() {
		
		if (this.photoStore != null)
			this.photoStore.close();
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
		state.position = widgetId;
		scheduleMessage(3);
	}

	/**
	 * The returned helper is the one closeStore closes, so callers must not use it after destroy.
	 */
	public PhotoFrameDbHelper getPhotoStore() {
		
		return this.photoStore;
	}
}
