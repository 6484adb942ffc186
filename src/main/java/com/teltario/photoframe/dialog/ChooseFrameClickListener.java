/*
 * Dialog button listener that ignores which button fired and calls applyFrame on the frame dialog
 * it was built with.
 */
package com.teltario.photoframe.dialog;

import android.content.DialogInterface;

class ChooseFrameClickListener implements DialogInterface.OnClickListener
{
  final ChooseFrameDialog dialog;
  
  ChooseFrameClickListener(ChooseFrameDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.applyFrame();
  }
}
