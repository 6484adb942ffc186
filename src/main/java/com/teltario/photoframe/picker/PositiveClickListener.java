/*
 * Confirm-button handler for the selection dialog: it casts the dialog's host activity to
 * PhotoPicker and asks it to return the selected photos.
 */
package com.teltario.photoframe.picker;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
  final PhotoSelectDialog dialog;

  PositiveClickListener(PhotoSelectDialog dialog) {
    this.dialog = dialog;
  }

  public void onClick(DialogInterface dia, int which) {
    ((PhotoPicker) dialog.getActivity()).returnSelectedPhotos();
  }
}
