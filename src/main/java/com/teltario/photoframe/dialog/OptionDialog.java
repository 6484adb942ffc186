/*
 * Shows an action list for one photo-frame widget and acts on the choice. onCreate reads the
 * widget id from the launching intent and shows the list dialog, whose entries onCreateDialog
 * picks from the widget's slideshow flag and photo count. Entry 0 and entry 1 start the frame
 * chooser or photo chooser for a result; entry 2 broadcasts a slideshow action. onActivityResult
 * stores returned images through the controller, turns the slideshow on and reschedules it, then
 * finishes the activity.
 */
package com.teltario.photoframe.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.teltario.photoframe.R;
import com.teltario.photoframe.widgets.PhotoFrameCmdController;
import com.teltario.photoframe.widgets.PhotoFrameWidgetProvider;

import java.util.ArrayList;
import java.util.Timer;

public class OptionDialog extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener
{
  /**
   * Starts as INVALID_APPWIDGET_ID and is replaced in onCreate from the "appWidgetId" extra; every
   * store and scheduleSlideshow call here uses it.
   */
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  /**
   * Obtained in onCreate and released in onDestroy; onCreateDialog and onActivityResult both read
   * the photo store through it.
   */
  private PhotoFrameCmdController widgetManager = null;

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
    // Request 10 comes back from the photo chooser started by list entry 1.
    case 10:
      if (resultCode == Activity.RESULT_OK && data != null) {
        boolean albumMode = data.getBooleanExtra("album-mode", true);
        boolean webstorageMode = data.getBooleanExtra("isWebSource", false);
        boolean studioMode = data.getBooleanExtra("studio-mode", false);
        String albumName;
        String albumPath;
        
        // Extras pick the branch: album mode without studio mode takes one album path, or the
        // stream list for a web source; non-album mode takes the stream list; studio mode resolves
        // each stream entry to a file first. For example, album-mode true with isWebSource false
        // calls setSingleImage with album-path and album-name.
        if (albumMode && !studioMode) {
          if (!webstorageMode) {
            albumName = data.getStringExtra("album-name");
            albumPath = data.getStringExtra("album-path");
            widgetManager.setSingleImage(albumPath, albumName, appWidgetId);
          } else {
            albumName = data.getStringExtra("album-name");
            ArrayList<String> selected = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
            widgetManager.setImageList(selected, albumName, appWidgetId);
          }
        }
        else if (!albumMode && !studioMode) {
          albumName = data.getStringExtra("album-name");
          ArrayList<String> selected = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
          
          // Only the exact name "Many photos" goes through setImageList; any other name uses
          // setImageListMode.
          if (albumName.equals("Many photos")) {
            widgetManager.setImageList(selected, albumName, appWidgetId);
          } else {
            widgetManager.setImageListMode(selected, albumName, appWidgetId);
          }
        }
        else if (studioMode)
        {
          albumName = data.getStringExtra("album-name");
          ArrayList<String> selected = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
          ArrayList<String> path = new ArrayList<String>();
          for (int i = 0; i < selected.size(); i++)
          {
            albumPath = selected.get(i);
            // Each entry is parsed as a content Uri and queried through the content resolver, and
            // the DATA column of its first row is taken as the file path.
            Cursor cursor = getContentResolver().query(Uri.parse(albumPath), null, null, null, null);
            
            // The code assumes the query returns a row; a null cursor or an empty result fails
            // here.
            cursor.moveToFirst();
            int columnIndex = cursor
                .getColumnIndex(MediaStore.MediaColumns.DATA);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            path.add(filePath);
          }
          widgetManager.setImageList(path, albumName, appWidgetId);
        }

        // Every successful branch ends here, so any pick switches the widget's slideshow flag to 1
        // and reschedules it.
        widgetManager.getPhotoStore().setSlideshow(appWidgetId, 1);
        PhotoFrameWidgetProvider.scheduleSlideshow(this, new int[] { this.appWidgetId });
        
        // Finishing is deferred one second on a Timer instead of happening at once.
        new Timer().schedule(new FinishActivityTask(this), 1000L);
      } else {
        // A cancelled pick reschedules the slideshow before finishing; any other result, including
        // RESULT_OK with no data, only finishes.
        if (resultCode == Activity.RESULT_CANCELED)
        {
          PhotoFrameWidgetProvider.scheduleSlideshow(this, new int[] { this.appWidgetId });
          finish();
        }
        finish();
      }
      break;
    // Request 11 comes back from the frame chooser; whatever it returns, the slideshow is
    // rescheduled and the activity finishes.
    case 11:
      PhotoFrameWidgetProvider.scheduleSlideshow(this, new int[] { this.appWidgetId });
      finish();
    }
  }

  /**
   * The list indexes match the entries in the select_action arrays; BUTTON_NEGATIVE is the cancel
   * button.
   */
  public void onClick(DialogInterface dialog, int which)
  {
    switch (which) {
    case 1:
      // Entry 1 opens the photo chooser for request 10 with a zoom transition; its result is
      // handled in onActivityResult.
      ComponentName photoComponent = new ComponentName("com.teltario.photoframe", "com.teltario.photoframe.dialog.ChoosePhotoDialog");
      Intent photoIntent = new Intent();
      photoIntent.setComponent(photoComponent);
      startActivityForResult(photoIntent, 10);
      overridePendingTransition(R.anim.zoomin, R.anim.zoomout); break;
    case 2:
      Bundle extras = new Bundle();
      // Entry 2 broadcasts the slideshow action carrying the widget id under "appWidgetId".
      extras.putInt("appWidgetId", appWidgetId);
      
      Intent slideshowIntent = new Intent("com.teltario.photoframe.widgets.SLIDESHOW_ACTION");
      slideshowIntent.putExtras(extras);
      sendBroadcast(slideshowIntent);
      
      finish();
      // falls through
    case Dialog.BUTTON_NEGATIVE:
      finish(); break;
    case 0:
      // Entry 0 opens the frame chooser with the widget id as an extra, for request 11.
      ComponentName frameComponent = new ComponentName("com.teltario.photoframe", "com.teltario.photoframe.dialog.ChooseFrameDialog");
      Intent frameIntent = new Intent();
      frameIntent.putExtra("appWidgetId", appWidgetId);
      frameIntent.setComponent(frameComponent);
      startActivityForResult(frameIntent, 11);
      overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // The launching intent has to carry extras, since getExtras is dereferenced directly; a
    // missing key makes getInt return 0.
    appWidgetId = intent.getExtras().getInt("appWidgetId");
    widgetManager = PhotoFrameCmdController.getInstance(getApplicationContext());
    // The dialog is shown only on a fresh start, so a recreated activity does not show it a second
    // time.
    if (savedInstanceState == null)
      showDialog(12288);
  }

  public Dialog onCreateDialog(int id)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    builder.setTitle(R.string.select_action);
    builder.setNegativeButton(R.string.cancel, this);
    // A slideshow widget with more than one photo gets select_action_entries, a non-slideshow
    // widget with more than one gets select_action_entries_1, and one or no photos gets the
    // single-photo list either way.
    if (widgetManager.getPhotoStore().isSlideshow(appWidgetId)) {
      if (widgetManager.getPhotoStore().getPhotoCount(appWidgetId) > 1)
        builder.setItems(R.array.select_action_entries, this);
      else {
        builder.setItems(R.array.select_action_entries_singlephoto, this);
      }
    }
    else if (widgetManager.getPhotoStore().getPhotoCount(appWidgetId) > 1)
      builder.setItems(R.array.select_action_entries_1, this);
    else {
      builder.setItems(R.array.select_action_entries_singlephoto, this);
    }

    builder.setOnKeyListener(this);
    AlertDialog dialog = builder.create();
    // Touching outside does not dismiss the list; back is handled by onKey and the cancel button
    // finishes the activity.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }
  /**
   * Releases the controller.
   */
  protected void onDestroy() {
    super.onDestroy();
    if (this.widgetManager != null)
      widgetManager.destroy();
  }

  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    // The back key closes the activity on release and the key is reported as handled.
    if (event.getAction() == KeyEvent.ACTION_UP) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        finish();
        return true;
      }
    }
    // Key-down events and other keys are left to the dialog's default handling.
    return false;
  }
  protected void onPause() {
    super.onPause();
  }

  protected void onResume() {
    super.onResume();
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onStop()
  {
    super.onStop();
  }
}
