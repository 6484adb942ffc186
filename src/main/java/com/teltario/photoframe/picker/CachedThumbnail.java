/*
 * Pairs a decoded thumbnail bitmap with the file modification time it was generated from.
 */
package com.teltario.photoframe.picker;

import android.graphics.Bitmap;

public class CachedThumbnail
{
  public Bitmap bitmap;
  public long modifyTime;

  public CachedThumbnail(Bitmap bitmap, long modifyTime)
  {
    this.bitmap = bitmap;
    this.modifyTime = modifyTime;
  }
}
