/*
 * Per-row cache stored as a grid row's tag, holding its thumbnail and root views and the position
 * it last bound.
 */
package com.teltario.photoframe.dialog;

import android.view.ViewGroup;
import android.widget.ImageView;

class FrameConfigureViewHolder
{
  int position;
  ImageView thumbnail;
  ViewGroup root;
  final FrameConfigureAdapter adapter;
  
  FrameConfigureViewHolder(FrameConfigureAdapter adapter)
  {
    this.adapter = adapter;
  }
}
