package com.teltario.photoframe.picker;

import android.content.DialogInterface;

/**
 * Sends the dialog's negative button to the host AlbumPicker's cancelPicking.
 */
class CancelClickListener implements DialogInterface.OnClickListener
{

    final AlbumPickerDialog dialog;

    CancelClickListener(AlbumPickerDialog pickerDialog)
    {
        dialog = pickerDialog;
    }

    /**
     * Needs the dialog still attached; getActivity() would be null after detach.
     */
    public void onClick(DialogInterface dialoginterface, int i)
    {
    	((AlbumPicker)dialog.getActivity()).cancelPicking();
    	
    }
}
