/*
 * Posted runnable that selects the dialog's frameStyle entry and smooth-scrolls one entry before
 * it; frameStyle 2 selects 2 and scrolls to 1.
 */
package com.teltario.photoframe.dialog;

class SelectCheckedItemRunnable
  implements Runnable
{
  final ChooseFrameRefreshTask refresher;
  
  SelectCheckedItemRunnable(ChooseFrameRefreshTask refresher)
  {
    this.refresher = refresher;
  }
  
  public void run()
  {
    refresher.dialog.frameGrid.setSelection(refresher.dialog.frameStyle);
    refresher.dialog.frameGrid.smoothScrollToPosition(refresher.dialog.frameStyle - 1);
  }
}
