/*
 * Caches a recycled row's thumbnail view, clickable root and the position it currently shows.
 */
package com.teltario.photoframe.picker;

import android.view.ViewGroup;
import android.widget.ImageView;

class PhotoPickerViewHolder
{
  final PhotoPickerAdapter adapter;
  ImageView thumbnail;
  ViewGroup root;
  int position;

  PhotoPickerViewHolder(PhotoPickerAdapter adapter)
  {
    this.adapter = adapter;
  }
}
