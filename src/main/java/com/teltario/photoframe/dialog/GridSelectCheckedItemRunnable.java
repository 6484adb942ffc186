/*
 * Posted runnable that selects the dialog's frameIndex in the grid and smooth-scrolls to it,
 * reading frameIndex when it runs rather than when it was posted.
 */
package com.teltario.photoframe.dialog;

import android.widget.GridView;

class GridSelectCheckedItemRunnable
  implements Runnable
{
  final FrameConfigureRefreshTask refresher;
  private final GridView grid;
  
  GridSelectCheckedItemRunnable(FrameConfigureRefreshTask refresher, GridView grid)
  {
    this.refresher = refresher;
    this.grid = grid;
  }
  
  public void run()
  {
    grid.setSelection(refresher.dialog.frameIndex);
    grid.smoothScrollToPosition(refresher.dialog.frameIndex);
  }
}
