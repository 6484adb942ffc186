/*
 * One queued thumbnail job: the file to decode, the ImageView to fill, and a slot for the decoded
 * bitmap.
 */
package com.teltario.photoframe.picker;

import android.graphics.Bitmap;
import android.widget.ImageView;

class LoadRequest
{

    final ThumbnailLoader owner;
    VFile file;
    ImageView target;
    Bitmap bitmap;

    LoadRequest(ThumbnailLoader loader)
    {
        super();
        owner = loader;
    }
}
