/*
 * Syncs the frame grid with the background stored for the dialog's widget: it reads the saved
 * frame index into frameStyle, checks that entry, redraws the adapter and posts a scroll to it.
 */
package com.teltario.photoframe.dialog;

import com.teltario.photoframe.widgets.PhotoFrameWidgetProvider;

class ChooseFrameRefreshTask implements Runnable
{
  final ChooseFrameDialog dialog;
  
  ChooseFrameRefreshTask(ChooseFrameDialog dialog) {
      this.dialog = dialog;
  }
  
  public void run()
  {
    this.dialog.clearChecked();
    this.dialog.frameStyle = PhotoFrameWidgetProvider.getWidgetStore(this.dialog.getApplicationContext()).getPhotoStore().getBackground(this.dialog.appWidgetId);
    this.dialog.frameGrid.requestFocusFromTouch();
    // The stored index must be below the length of checkedStates; a negative one counts as unset,
    // so entry 0 is checked, 0 is written back and the grid scrolls to the top.
    if (this.dialog.frameStyle >= 0) {
        this.dialog.checkedStates[this.dialog.frameStyle] = true;
        this.dialog.frameAdapter.notifyDataSetChanged();
        if (dialog.frameGrid != null)
          this.dialog.frameGrid.post(new SelectCheckedItemRunnable(this));
    }else{
        this.dialog.checkedStates[0] = true;
        PhotoFrameWidgetProvider.getWidgetStore(this.dialog.getApplicationContext()).getPhotoStore().setBackground(this.dialog.appWidgetId,
            0);
      this.dialog.frameAdapter.notifyDataSetChanged();
      this.dialog.frameGrid.post(new ScrollToTopRunnable(this));
    }
  }
}
