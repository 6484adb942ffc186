/*
 * Per-row cache kept as a grid row's tag, holding the row's thumbnail and root views and the
 * position it last bound.
 */
package com.teltario.photoframe.dialog;

import android.view.ViewGroup;
import android.widget.ImageView;

class ChooseFrameViewHolder
{
  int position;
  ImageView thumbnail;
  ViewGroup root;
  final ChooseFrameAdapter adapter;
  
  ChooseFrameViewHolder(ChooseFrameAdapter adapter)
  {
    this.adapter = adapter;
  }
}
