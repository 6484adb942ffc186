/*
 * Caches one row's thumbnail, title and badge views so the adapter looks them up only when the row
 * is inflated.
 */
package com.teltario.photoframe.picker;

import android.widget.ImageView;

class AlbumPickerViewHolder
{

    ImageView thumbnail;
    EllipsizingTextView title;
    ImageView icon;
    final AlbumPickerAdapter adapter;

    AlbumPickerViewHolder(AlbumPickerAdapter adapter)
    {
    	super();
    	this.adapter = adapter;
    }
}
