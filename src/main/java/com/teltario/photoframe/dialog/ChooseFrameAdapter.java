/*
 * Backs the frame picker grid with four frame thumbnails and keeps the choice in the dialog's
 * checkedStates array, one Boolean per grid position. The constructor sizes that array from the
 * drawable list, so it has to run before getView or onClick index into it. getView binds each
 * row's thumbnail and shows its pressed or normal overlay from checkedStates. onClick on a row
 * marks that row checked, stores its position in dialog.frameStyle and calls notifyDataSetChanged
 * so every visible row redraws.
 */
package com.teltario.photoframe.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltario.photoframe.R;

public class ChooseFrameAdapter extends BaseAdapter
  implements View.OnClickListener
{
  final ChooseFrameDialog dialog;
  private final LayoutInflater inflater;
  private Context context;
  private int selectedIndex = 0;
  /**
   * Grid positions index this array directly, so position 1 shows frame_00; onClick stores the
   * position, not the drawable id.
   */
  private Integer[] frameDrawables = { R.drawable.frame_01, R.drawable.frame_00,
    R.drawable.frame_03, R.drawable.frame_04 };

  public ChooseFrameAdapter(ChooseFrameDialog dialog, Context context) {
    this.dialog = dialog;
    inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.context = context;
    // New Boolean slots start as null, and getView and onClick unbox them with booleanValue, so
    // they depend on clearChecked setting each slot here.
    dialog.checkedStates = new Boolean[frameDrawables.length];
    dialog.clearChecked();
  }

  public int getCount()
  {
    return frameDrawables.length;
  }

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
    ChooseFrameViewHolder holder;
    // A row is inflated only when no recycled view is passed in; its child views are looked up
    // once and kept in a holder set as the row's tag.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.asus_frame_picker_entry, parent, false);
      holder = new ChooseFrameViewHolder(this);
      holder.thumbnail = ((ImageView)convertView.findViewById(R.id.thumbnail));
      holder.root = ((ViewGroup)convertView.findViewById(R.id.frame_picker_item_root));

      convertView.setTag(holder);
    } else {
      holder = (ChooseFrameViewHolder)convertView.getTag();
    }

    if ((holder.thumbnail != null) && (holder.thumbnail.getTag() != String.valueOf(position)))
    {
      holder.thumbnail.setTag(String.valueOf(position));
      
      holder.thumbnail.setImageBitmap(ChooseFrameDialog.loadBitmap(dialog.getApplicationContext(), frameDrawables[position]));
    }

    if (holder.root != null) {
      // Listener and position are set on every bind because a recycled row may now stand for
      // another entry; onClick reads the position back from the holder.
      holder.root.setOnClickListener(this);
      holder.position = position;

      View pressedView = holder.root.findViewById(R.id.frame_picker_item_pressed);
      View normalView = holder.root.findViewById(R.id.frame_picker_item_normal);

      // Only the checked item shows its pressed overlay.
      if ((dialog.checkedStates != null) && (dialog.checkedStates[position].booleanValue())) {
        pressedView.setVisibility(View.VISIBLE);
        normalView.setVisibility(View.INVISIBLE);
      }
      else {
        pressedView.setVisibility(View.INVISIBLE);
        normalView.setVisibility(View.VISIBLE);
      }
    }

    return convertView;
  }

  /**
   * The clicked view is the item root, which is the inflated convertView and so carries the holder.
   */
  public void onClick(View v)
  {
    ChooseFrameViewHolder holder = (ChooseFrameViewHolder)v.getTag();
    ViewGroup parent = (ViewGroup)v;

    View pressedView = parent.findViewById(R.id.frame_picker_item_pressed);
    View normalView = parent.findViewById(R.id.frame_picker_item_normal);
    if (dialog.checkedStates == null) {
      Log.d("ChooseFrameDialog", "mChecked is null when calling onClick");
    }
    dialog.clearChecked();
    if (dialog.checkedStates[holder.position].booleanValue() == false) {
      pressedView.setVisibility(View.VISIBLE);
      normalView.setVisibility(View.INVISIBLE);
      dialog.checkedStates[holder.position] = true;
      dialog.frameStyle = holder.position;
    }
    // The visibility changes above touch only the clicked row, so the grid is redrawn to reset the
    // overlay of the row that was checked before.
    notifyDataSetChanged();
  }
}
