/*
 * Pairs a cached thumbnail with its file's modification time; loadInto reuses the bitmap only
 * while that time still matches the file.
 */
package com.teltario.photoframe.picker;

import android.graphics.Bitmap;

class CacheEntry
{

    final ThumbnailLoader owner;
    Bitmap bitmap;
    long timestamp;

    public CacheEntry(ThumbnailLoader loader, Bitmap image, long modified)
    {
        super();
        owner = loader;
        bitmap = image;
        timestamp = modified;
    }
}
