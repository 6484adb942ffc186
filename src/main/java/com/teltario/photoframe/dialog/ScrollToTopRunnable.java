/*
 * Posted runnable that selects entry 0 of the dialog's frameGrid, reached through the refresher,
 * and smooth-scrolls to it.
 */
package com.teltario.photoframe.dialog;

class ScrollToTopRunnable
  implements Runnable
{
  final ChooseFrameRefreshTask refresher;
  
  ScrollToTopRunnable(ChooseFrameRefreshTask refresher)
  {
    this.refresher = refresher;
  }
  
  public void run()
  {
    refresher.dialog.frameGrid.setSelection(0);
    refresher.dialog.frameGrid.smoothScrollToPosition(0);
  }
}
