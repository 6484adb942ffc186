/*
 * Turns the host AlbumPicker's albums array into list rows, each showing a title with the photo
 * count, a thumbnail and a cloud source badge. getCount and getView read picker.albums afresh on
 * every call, so the rows follow whatever that array holds when the list asks. Each newly inflated
 * row gets an AlbumPickerViewHolder in its tag, and recycled rows reuse it. Thumbnails go through
 * picker.thumbnailLoader, which sets a cached bitmap at once or queues a background load after a
 * loading placeholder is shown.
 */
package com.teltario.photoframe.picker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.teltario.photoframe.R;
import com.teltario.photoframe.dialog.ChooseFrameDialog;

/**
 * List adapter for the album picker; every row reads from picker.albums, so that array must
 * not shrink while the list is shown.
 */
public class AlbumPickerAdapter extends BaseAdapter implements ListAdapter {
    private Context context;
    private final LayoutInflater inflater;
    /**
     * Loaded once in the constructor from the picker's assets and set on every row title, so
     * binding a row never reads the font file.
     */
    Typeface typeface;
    /**
     * Source of the albums array, the assets and the thumbnail loader; the adapter keeps no copy
     * of the album data itself.
     */
    final AlbumPicker picker;
    
    public AlbumPickerAdapter(AlbumPicker albumPicker, Context appContext)
    {
        super();
        picker = albumPicker;
        typeface = Typeface.createFromAsset(picker.getAssets(), "fonts/Roboto-Medium.ttf");
        // The inflater comes from the context argument rather than from picker, and that same
        // context is used to load the placeholder bitmap.
        inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = appContext;
    }

    /**
     * A null or empty albums array gives zero rows instead of a NullPointerException.
     */
    public int getCount()
    {
        int i;
        if(picker.albums != null && picker.albums.length > 0)
        {
            i = picker.albums.length;
        } else
        {
            i = 0;
            if(AlbumPicker.logEnabled)
                Log.v("AlbumPickerAdapter", "Bucket entries size is zero");
        }
        return i;
    }

    /**
     * The item is just its position boxed; callers look the entry up in albums themselves.
     */
    public Object getItem(int i)
    {
        return Integer.valueOf(i);
    }

    public long getItemId(int i)
    {
        // The id is the position itself, matching getItem: row 3 has id 3.
        return (long)i;
    }

    /**
     * Rows are recycled: a new view is inflated and given an AlbumPickerViewHolder only when
     * convertView is null, and later calls reuse the holder from the tag.
     */
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        if(view == null)
        {
            view = inflater.inflate(R.layout.photo_select_entry, viewgroup, false);
            AlbumPickerViewHolder view_holder = new AlbumPickerViewHolder(this);
            view_holder.title = (EllipsizingTextView)view.findViewById(R.id.title);
            view_holder.title.setMaxLines(2);
            view_holder.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
            view_holder.icon = (ImageView)view.findViewById(R.id.photo_icon);
            view.setTag(view_holder);
        }
        
        // After the block above, the tag always holds a holder, whether it was made just now or
        // when this view was first inflated.
        AlbumPickerViewHolder viewholder = (AlbumPickerViewHolder)view.getTag();
        
        // findViewById returns null when the layout lacks an id, so each of the three parts is
        // filled only if it is present.
        if(viewholder.thumbnail != null)
        {
            // The tag keeps the album path last requested for this ImageView and is compared by
            // reference, so a recycled view already showing that same path object skips the
            // placeholder and the reload, while any other album restarts the load.
            if(viewholder.thumbnail.getTag() != picker.albums[i].data)
            {
                viewholder.thumbnail.setTag(picker.albums[i].data);
                // The placeholder goes in before the load starts, so a recycled row does not keep
                // showing the previous album's thumbnail while the new one is fetched.
                viewholder.thumbnail.setImageBitmap(ChooseFrameDialog.loadBitmap(context, R.drawable.hw_loading));
                // On a cache hit loadInto sets the bitmap right away; otherwise it queues a
                // request for the background worker.
                picker.thumbnailLoader.loadInto(new VFile(picker.albums[i].data), viewholder.thumbnail);
            }
        }
        
        if(viewholder.title != null)
        {
            viewholder.title.setTypeface(typeface);
            // For a bucketName of "Camera" and a number of 42, the title reads "Camera (42)"; the
            // typeface is set again on every bind.
            viewholder.title.setText(picker.albums[i].bucketName + " (" + picker.albums[i].number + ")");
        }
        // Only the first matching source flag picks the badge, in the order Picasa, web storage,
        // Facebook, Dropbox; with no flag set the icon is hidden so a recycled row loses its old
        // badge.
        if(viewholder.icon != null)
           if(picker.albums[i].isPicasa)
           {
               // The debug line for the chosen flag is built only when AlbumPicker.logEnabled is
               // set, and each branch below repeats this for its own flag.
               if(AlbumPicker.logEnabled)
               {
                   StringBuilder stringbuilder = new StringBuilder("mBucketEntries[");
                   String s = stringbuilder.append(i).append("].isPicasa = ").toString();
                   boolean flag = picker.albums[i].isPicasa;
                   Log.d("AlbumPicker", s + flag);
               }
               
               viewholder.icon.setVisibility(View.VISIBLE);
               // The badge is drawn as the view's background, and VISIBLE is set again because a
               // recycled row may have been hidden by the no-flag case.
               viewholder.icon.setBackgroundResource(R.drawable.logo_google);
           }else 
               if(picker.albums[i].isAsusWebStorage)
               {
                   if(AlbumPicker.logEnabled)
                   {
                       StringBuilder builder = new StringBuilder("mBucketEntries[");
                       String message = builder.append(i).append("].isAsusWebStorage = ").toString();
                       boolean value = picker.albums[i].isAsusWebStorage;
                       Log.d("AlbumPicker", message + value);
                   }
                   viewholder.icon.setVisibility(View.VISIBLE);
                   viewholder.icon.setBackgroundResource(R.drawable.logo_aws);
               }else if(picker.albums[i].isFacebook) {
                   if(AlbumPicker.logEnabled)
                   {
                       StringBuilder builder = new StringBuilder("mBucketEntries[");
                       String message = builder.append(i).append("].isFacebook = ").toString();
                       boolean value = picker.albums[i].isFacebook;
                       Log.d("AlbumPicker", message + value);
                   }
                   viewholder.icon.setVisibility(View.VISIBLE);
                   viewholder.icon.setBackgroundResource(R.drawable.logo_facebook);
               }else if(picker.albums[i].isDropbox) {
                  if(AlbumPicker.logEnabled)
                  {
                      StringBuilder builder = new StringBuilder("mBucketEntries[");
                      String message = builder.append(i).append("].isDropbox = ").toString();
                      boolean value = picker.albums[i].isDropbox;
                      Log.d("AlbumPicker", message + value);
                  }
                  viewholder.icon.setVisibility(View.VISIBLE);
                  viewholder.icon.setBackgroundResource(R.drawable.logo_dropbox);
               }
               else
               {
                   viewholder.icon.setVisibility(View.GONE);
               }
        return view;
    }

}
