/*
 * Holds one photo shown by the widget: its source path, MediaStore data, the size found when its
 * thumbnail is made, and a flat cache file name built from the path.
 */
package com.teltario.photoframe.widgets;

import android.net.Uri;

class PhotoItem
{

    String originPath = "";
    String fileName = "";
    String dateTaken = null;
    public Uri uri = null;
    int orientation = -1;

    int width = -1;
    int height = -1;

    boolean recompress = true;

    final StackRemoteViewsFactory factory;

    public PhotoItem(StackRemoteViewsFactory factory, String originPath, String date, int orientation, Uri uri)
    {
        this.factory = factory;
        this.originPath = originPath;
        dateTaken = date;
        this.orientation = orientation;
        this.uri = uri;
        // Slashes become underscores so the whole path is one cache file name, e.g.
        // /sdcard/DCIM/a.jpg gives _sdcard_DCIM_a.jpg.
        fileName = this.originPath.replace('/', '_');
    }

    @Override
    public String toString()
    {
        return (new StringBuilder("originName: ")).append(originPath).append(" name: ").append(fileName).append(" uri: ").append(uri).append(" date: ").append(dateTaken).append(" orientation: ").append(orientation).append(" width: ").append(width).append(" height: ").append(height).append(" recompress: ").append(recompress).toString();
    }
}
