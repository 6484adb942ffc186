/*
 * Cancel-button handler for the selection dialog: it casts the dialog's host activity to
 * PhotoPicker and asks it to clear its selection.
 */
package com.teltario.photoframe.picker;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
  final PhotoSelectDialog dialog;

  NegativeClickListener(PhotoSelectDialog dialog) {
    this.dialog = dialog;
  }

  public void onClick(DialogInterface dia, int which) {
    ((PhotoPicker) dialog.getActivity()).onSelectionCleared();
  }
}
