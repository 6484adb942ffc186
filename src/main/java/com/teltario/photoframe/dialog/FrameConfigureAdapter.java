/*
 * Backs the configure dialog's frame grid with four frame thumbnails and tracks the checked entry
 * in the dialog's checkedStates array, one Boolean per position. The constructor sizes that array,
 * so it must run before getView or onClick index into it. getView shows each row's pressed overlay
 * when its slot is true. onClick checks the tapped row, writes its position straight to the
 * widget's stored background through the dialog's widgetController, then redraws the grid.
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

public class FrameConfigureAdapter extends BaseAdapter
  implements View.OnClickListener
{
  final FrameConfigureDialog dialog;
  private final LayoutInflater inflater;
  private Context context;
  private int selectedIndex = 0;
  /**
   * Positions map straight onto this array: position 0 shows frame_01 and position 1 shows
   * frame_00.
   */
  private Integer[] frameDrawables = { R.drawable.frame_01, R.drawable.frame_00,
    R.drawable.frame_03, R.drawable.frame_04 };

  public FrameConfigureAdapter(FrameConfigureDialog dialog, Context context)
  {
    this.dialog = dialog;
    inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.context = context;
    // Boolean slots start as null and are unboxed later with booleanValue, so getView and onClick
    // rely on clearChecked filling them here.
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
    FrameConfigureViewHolder holder;
    // Inflation and the findViewById lookups happen only for a new row; a recycled row gets its
    // holder back from the tag.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.asus_frame_picker_entry, parent, false);
      holder = new FrameConfigureViewHolder(this);
      holder.thumbnail = ((ImageView)convertView.findViewById(R.id.thumbnail));
      holder.root = ((ViewGroup)convertView.findViewById(R.id.frame_picker_item_root));

      convertView.setTag(holder);
    } else {
      holder = (FrameConfigureViewHolder)convertView.getTag();
    }

    if ((holder.thumbnail != null) && (holder.thumbnail.getTag() != String.valueOf(position)))
    {
      holder.thumbnail.setTag(String.valueOf(position));
      
      holder.thumbnail.setImageBitmap(FrameConfigureDialog.loadBitmap(dialog.getApplicationContext(), frameDrawables[position]));
    }

    if (holder.root != null) {
      // Set on every bind since a recycled row can now show a different position, which onClick
      // reads from the holder.
      holder.root.setOnClickListener(this);
      holder.position = position;

      View pressedView = holder.root.findViewById(R.id.frame_picker_item_pressed);
      View normalView = holder.root.findViewById(R.id.frame_picker_item_normal);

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

  public void onClick(View v)
  {
    FrameConfigureViewHolder holder = (FrameConfigureViewHolder)v.getTag();
    ViewGroup parent = (ViewGroup)v;

    View pressedView = parent.findViewById(R.id.frame_picker_item_pressed);
    View normalView = parent.findViewById(R.id.frame_picker_item_normal);
    if (dialog.checkedStates == null) {
      Log.d("FrameConfigureDialog", "mChecked is null when calling onClick");
    }
    dialog.clearChecked();
    if (dialog.checkedStates[holder.position].booleanValue() == false) {
      pressedView.setVisibility(View.VISIBLE);
      normalView.setVisibility(View.INVISIBLE);
      dialog.checkedStates[holder.position] = true;
      // The choice is saved as the widget's background at once, keyed by appWidgetId; tapping
      // position 2, for example, stores 2, the frame_03 entry.
      dialog.widgetController.getPhotoStore().setBackground(dialog.appWidgetId, holder.position);
    }
    // Redrawing resets the overlay of the previously checked row, which the direct visibility
    // changes above leave untouched.
    notifyDataSetChanged();
  }
}
