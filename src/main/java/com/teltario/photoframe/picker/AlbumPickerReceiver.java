/*
 * Relays media broadcasts to its AlbumPicker. Mount and unmount start a full rescan and then an
 * adapter refresh, while scanner-finished only rescans.
 */
package com.teltario.photoframe.picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class AlbumPickerReceiver extends BroadcastReceiver {
	final AlbumPicker albumPicker;

	AlbumPickerReceiver(AlbumPicker albumPicker) {
		this.albumPicker = albumPicker;
	}

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			if (AlbumPicker.logEnabled) {
				Log.v("AlbumPicker", "get ACTION_MEDIA_UNMOUNTED");
			}
			albumPicker.rescanStorage();
			// The refresh runs before the new loader result arrives; onAlbumsLoaded refreshes
			// again once it does.
			albumPicker.refreshAlbumAdapter();
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			if (AlbumPicker.logEnabled) {
				Log.v("AlbumPicker", "get ACTION_MEDIA_MOUNTED");
			}
			albumPicker.rescanStorage();
			albumPicker.refreshAlbumAdapter();
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			if (AlbumPicker.logEnabled) {
				Log.v("AlbumPicker", "get ACTION_MEDIA_SCANNER_FINISHED");
			}
			albumPicker.rescanStorage();
		}
	}
}
