/*
 * Dialog button listener that ignores which button was pressed and calls cancelAndFinish on the
 * configure dialog it holds.
 */
package com.teltario.photoframe.dialog;

import android.content.DialogInterface;

class FrameConfigureSecondaryClickListener implements DialogInterface.OnClickListener
{
  final FrameConfigureDialog dialog;
  
  FrameConfigureSecondaryClickListener(FrameConfigureDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.cancelAndFinish();
  }
}
