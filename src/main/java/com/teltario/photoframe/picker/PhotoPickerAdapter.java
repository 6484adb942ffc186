/*
 * Feeds the picker's album entries into an adapter view, one recycled row per entry, and toggles
 * an entry's selection when its root is tapped. A view holder stored as each row's tag keeps its
 * child views and current position. A thumbnail is requested from the picker's loader only when a
 * row switches to another file. Selection lives in the picker, as checkedStates by position and
 * selectedPaths by file path. The adapter keeps a running count and pushes it to the picker's
 * dialog after each tap.
 */
package com.teltario.photoframe.picker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.teltario.photoframe.R;
import com.teltario.photoframe.dialog.ChooseFrameDialog;

public class PhotoPickerAdapter extends BaseAdapter
  implements View.OnClickListener, ListAdapter
{
  private Context context;
  final PhotoPicker picker;
  private final LayoutInflater inflater;
  /**
   * Changed only by onClick, +1 for each check and -1 for each uncheck. Entries already true in
   * checkedStates before any tap are not counted.
   */
  private int checkedCount = 0;

  public PhotoPickerAdapter(PhotoPicker picker, Context context)
  {
    this.picker = picker;
    this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.context = context;
  }

  /**
   * Zero when albums is null or empty.
   */
  public int getCount()
  {
    int i;
    if ((picker.albums != null) && (picker.albums.length > 0))
    {
      i = picker.albums.length;
    }
    else
    {
      if (PhotoPicker.debugMode)
        Log.v("PhotoPicker", "Bucket entries is zero");
      i = 0;
    }
    return i;
  }

  /**
   * Entries are identified by position alone, so the boxed position serves as the item and the
   * position as the id.
   */
  public Object getItem(int position)
  {
    return Integer.valueOf(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    PhotoPickerViewHolder holder;
    if (convertView == null)
    {
      // onClick casts the clicked root's tag to PhotoPickerViewHolder. The view with id
      // photo_picker_item_root must therefore be this inflated view, which carries the tag.
      convertView = this.inflater.inflate(R.layout.photo_picker_entry, parent, false);
      holder = new PhotoPickerViewHolder(this);
      holder.thumbnail = ((ImageView)convertView.findViewById(R.id.thumbnail));
      holder.root = ((ViewGroup)convertView.findViewById(R.id.photo_picker_item_root));
      convertView.setTag(holder);
    }
    else
    {
      holder = (PhotoPickerViewHolder)convertView.getTag();
    }
    // Start loading a new thumbnail only when the recycled view shows another entry
    if ((holder.thumbnail != null) && (holder.thumbnail.getTag() != picker.albums[position].data))
    {
      holder.thumbnail.setTag(picker.albums[position].data);
      // The loading placeholder stays until LoaderCallback applies the result, and it does so only
      // if this view's tag still matches the file path.
      holder.thumbnail.setImageBitmap(ChooseFrameDialog.loadBitmap(this.context, R.drawable.hw_loading));
      VFile file = new VFile(picker.albums[position].data);
      picker.thumbnailLoader.loadInto(file, holder.thumbnail);
    }
    if (holder.root != null)
    {
      // holder.position is refreshed on every bind, so a tap on a recycled row toggles the entry
      // it shows now rather than the one it showed before.
      holder.root.setOnClickListener(this);
      holder.position = position;
      View pressedView = holder.root.findViewById(R.id.photo_picker_item_pressed);
      View normalView = holder.root.findViewById(R.id.photo_picker_item_normal);
      if ((picker.checkedStates != null) && (picker.checkedStates[position]))
      {
        // The pressed and normal overlays always have opposite visibility, and INVISIBLE keeps
        // their layout space.
        pressedView.setVisibility(View.VISIBLE);
        normalView.setVisibility(View.INVISIBLE);
      }
      else
      {
        pressedView.setVisibility(View.INVISIBLE);
        normalView.setVisibility(View.VISIBLE);
      }
    }
    return convertView;
  }

  public void onClick(View v)
  {
    PhotoPickerViewHolder holder = (PhotoPickerViewHolder)v.getTag();
    ViewGroup parent = (ViewGroup)v;
    View pressedView = parent.findViewById(R.id.photo_picker_item_pressed);
    View normalView = parent.findViewById(R.id.photo_picker_item_normal);
    // With no checkedStates the tap changes nothing, not even the overlays.
    if (picker.checkedStates == null) {
      Log.d("PhotoPicker", "mChecked is null when calling onClick");
      return;
    }
    // For example, tapping an unchecked entry at position 3 sets checkedStates[3], adds
    // albums[3].data to selectedPaths and raises the count by one. A second tap undoes all three.
    if (picker.checkedStates[holder.position])
    {
      pressedView.setVisibility(View.INVISIBLE);
      normalView.setVisibility(View.VISIBLE);
      picker.checkedStates[holder.position] = false;
      this.checkedCount -= 1;
      picker.selectedPaths.remove(picker.albums[holder.position].data);
    }
    else
    {
      pressedView.setVisibility(View.VISIBLE);
      normalView.setVisibility(View.INVISIBLE);
      picker.checkedStates[holder.position] = true;
      this.checkedCount += 1;
      picker.selectedPaths.add(picker.albums[holder.position].data);
    }
    if (picker.photoDialog != null)
      picker.photoDialog.updateSelectedCount(this.checkedCount);
    else
      Log.d("PhotoPicker", "mDialogFragment is null when calling onClick");
  }
}
