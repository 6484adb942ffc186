/*
 * Listens for storage broadcasts. On media unmounted, media mounted or media scanner finished, it
 * logs the action in debug mode. It then has the picker rescan storage and refresh its photo
 * adapter, in that order. Other actions fall through with no effect.
 */
package com.teltario.photoframe.picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MediaStateReceiver extends BroadcastReceiver
{
  final PhotoPicker picker;

  MediaStateReceiver(PhotoPicker picker)
  {
    super();
    this.picker = picker;
  }

  public void onReceive(Context context, Intent intent)
  {
    if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
    {
      if (PhotoPicker.debugMode)
        Log.v("PhotoPicker", "get ACTION_MEDIA_UNMOUNTED");
      // All three branches run the same two steps, rescan before refresh, and differ only in the
      // logged text.
      this.picker.rescanStorage();
      this.picker.refreshPhotoAdapter();
    }
    else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
    {
      if (PhotoPicker.debugMode)
        Log.v("PhotoPicker", "get ACTION_MEDIA_MOUNTED");
      this.picker.rescanStorage();
      this.picker.refreshPhotoAdapter();
    }
    else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
    {
      if (PhotoPicker.debugMode)
        Log.v("PhotoPicker", "get ACTION_MEDIA_SCANNER_FINISHED");
      this.picker.rescanStorage();
      this.picker.refreshPhotoAdapter();
    }
  }
}
