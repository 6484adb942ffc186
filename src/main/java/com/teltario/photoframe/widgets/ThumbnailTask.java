/*
 * Runs StackRemoteViewsFactory.makeThumbnail off the calling thread for one photo. Its parameters
 * are the PhotoItem, then its Integer position, and the caller reads the Boolean result through
 * get().
 */
package com.teltario.photoframe.widgets;

import android.os.AsyncTask;

class ThumbnailTask extends AsyncTask<Object, Integer, Boolean>
{
    final StackRemoteViewsFactory factory;

    public ThumbnailTask(StackRemoteViewsFactory factory)
    {
        this.factory = factory;
    }

    protected Boolean makeThumbnail(Object[] objects)
    {
        return Boolean.valueOf(factory.makeThumbnail((PhotoItem)objects[0], ((Integer)objects[1]).intValue()));
    }

    protected void onThumbnailResult(Boolean result)
    {
      
    }

    @Override
    protected Boolean doInBackground(Object[] params) { 
        return makeThumbnail(params);
    } 
 
    @Override
    protected void onPostExecute(Boolean result) { 
        onThumbnailResult(result); 
    }
}
