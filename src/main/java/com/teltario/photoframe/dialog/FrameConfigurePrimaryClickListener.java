/*
 * Dialog button listener that ignores which button was pressed and calls launchPhotoPicker on the
 * configure dialog it holds.
 */
package com.teltario.photoframe.dialog;

import android.content.DialogInterface;

class FrameConfigurePrimaryClickListener implements DialogInterface.OnClickListener
{
  final FrameConfigureDialog dialog;
  
  FrameConfigurePrimaryClickListener(FrameConfigureDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.launchPhotoPicker();
  }
}
