/*
 * Syncs the given grid with the background stored for the dialog's widget: it reads the index into
 * frameIndex, checks that entry, redraws the adapter and posts a scroll to it.
 */
package com.teltario.photoframe.dialog;

import android.widget.GridView;

class FrameConfigureRefreshTask implements Runnable
{
  final FrameConfigureDialog dialog;
  private final FrameConfigureAdapter adapter;
  private final GridView grid;
  
  FrameConfigureRefreshTask(FrameConfigureDialog dialog, GridView grid, FrameConfigureAdapter adapter) {
      this.dialog = dialog;
      this.grid = grid;
      this.adapter = adapter;
  }
  
  public void run()
  {
    this.dialog.clearChecked();
    this.dialog.frameIndex = this.dialog.widgetController.getPhotoStore().getBackground(
        this.dialog.appWidgetId);
    grid.requestFocusFromTouch();
    // The stored index must be below the length of checkedStates; a negative value counts as
    // unset, so entry 0 is checked, saved as the background and the grid scrolls to the top.
    if (this.dialog.frameIndex >= 0) {
      this.dialog.checkedStates[this.dialog.frameIndex] = true;
      this.adapter.notifyDataSetChanged();
      if (grid != null) {
        grid.post(new GridSelectCheckedItemRunnable(this,grid));
      }
    } else {
      this.dialog.checkedStates[0] = true;
      this.dialog.widgetController.getPhotoStore().setBackground(this.dialog.appWidgetId,
          0);
      this.adapter.notifyDataSetChanged();
      grid.post(new GridScrollToTopRunnable(this,grid));
    }
  }
}
