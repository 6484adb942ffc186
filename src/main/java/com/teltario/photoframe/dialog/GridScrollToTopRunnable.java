/*
 * Posted runnable that moves the given grid's selection to entry 0 and smooth-scrolls to it.
 */
package com.teltario.photoframe.dialog;

import android.widget.GridView;

class GridScrollToTopRunnable
  implements Runnable
{
  final FrameConfigureRefreshTask refresher;
  private final GridView grid;
  
  GridScrollToTopRunnable(FrameConfigureRefreshTask refresher, GridView grid)
  {
      this.refresher = refresher;
      this.grid = grid;
  }
  
  public void run()
  {
    grid.setSelection(0);
    grid.smoothScrollToPosition(0);
  }
}
