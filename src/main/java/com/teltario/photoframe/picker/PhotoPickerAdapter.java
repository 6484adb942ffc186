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

/**
 * Adapter over picker.albums. A tap toggles picker.checkedStates and picker.selectedPaths together
 * and reports checkedCount to the dialog.
 */
public class PhotoPickerAdapter extends BaseAdapter
  implements View.OnClickListener, ListAdapter
{
  private Context context;
  final PhotoPicker picker;
  private final LayoutInflater inflater;
  /**
   * Changed only in onClick and starts at 0 for each new adapter.
   */
  private int checkedCount = 0;

  public PhotoPickerAdapter(PhotoPicker paramPhotoPicker, Context paramContext)
  {
    this.picker = paramPhotoPicker;
    this.inflater = ((LayoutInflater)paramContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.context = paramContext;
  }

  /**
   * Returns 0 when albums is null or empty, so getView never indexes a null array.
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

  public Object getItem(int paramInt)
  {
    return Integer.valueOf(paramInt);
  }

  public long getItemId(int paramInt)
  {
    return paramInt;
  }

  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    ViewHolder2 localViewHolder2;
    if (paramView == null)
    {
      // onClick casts the clicked root's tag to ViewHolder2. The view with id
      // photo_picker_item_root must therefore be this inflated view, which carries the tag.
      paramView = this.inflater.inflate(R.layout.photo_picker_entry, paramViewGroup, false);
      localViewHolder2 = new ViewHolder2(this);
      localViewHolder2.thumbnail = ((ImageView)paramView.findViewById(R.id.thumbnail));
      localViewHolder2.root = ((ViewGroup)paramView.findViewById(R.id.photo_picker_item_root));
      paramView.setTag(localViewHolder2);
    }
    else
    {
      localViewHolder2 = (ViewHolder2)paramView.getTag();
    }
    // Start loading a new thumbnail only when the recycled view shows another entry
    if ((localViewHolder2.thumbnail != null) && (localViewHolder2.thumbnail.getTag() != picker.albums[paramInt].data))
    {
      localViewHolder2.thumbnail.setTag(picker.albums[paramInt].data);
      // The loading image stays until LoaderCallback sets the bitmap. It does that only if this
      // tag still equals the request's path.
      localViewHolder2.thumbnail.setImageBitmap(ChooseFrameDialog.loadBitmap(this.context, R.drawable.hw_loading));
      VFile localVFile = new VFile(picker.albums[paramInt].data);
      picker.thumbnailCache.loadInto(localVFile, localViewHolder2.thumbnail);
    }
    if (localViewHolder2.root != null)
    {
      localViewHolder2.root.setOnClickListener(this);
      // Set on every bind because recycled views move between positions.
      localViewHolder2.position = paramInt;
      View localView1 = localViewHolder2.root.findViewById(R.id.photo_picker_item_pressed);
      View localView2 = localViewHolder2.root.findViewById(R.id.photo_picker_item_normal);
      if ((picker.checkedStates != null) && (picker.checkedStates[paramInt]))
      {
        // The pressed and normal overlays always have opposite visibility, and INVISIBLE keeps
        // their layout space.
        localView1.setVisibility(View.VISIBLE);
        localView2.setVisibility(View.INVISIBLE);
      }
      else
      {
        localView1.setVisibility(View.INVISIBLE);
        localView2.setVisibility(View.VISIBLE);
      }
    }
    return paramView;
  }

  public void onClick(View paramView)
  {
    ViewHolder2 localViewHolder2 = (ViewHolder2)paramView.getTag();
    ViewGroup localViewGroup = (ViewGroup)paramView;
    View localView1 = localViewGroup.findViewById(R.id.photo_picker_item_pressed);
    View localView2 = localViewGroup.findViewById(R.id.photo_picker_item_normal);
    if (picker.checkedStates == null) {
      Log.d("PhotoPicker", "mChecked is null when calling onClick");
      return;
    }
    if (picker.checkedStates[localViewHolder2.position])
    {
      localView1.setVisibility(View.INVISIBLE);
      localView2.setVisibility(View.VISIBLE);
      picker.checkedStates[localViewHolder2.position] = false;
      this.checkedCount -= 1;
      // checkedStates, checkedCount and selectedPaths are updated together on each toggle, in both
      // branches.
      picker.selectedPaths.remove(picker.albums[localViewHolder2.position].data);
    }
    else
    {
      localView1.setVisibility(View.VISIBLE);
      localView2.setVisibility(View.INVISIBLE);
      picker.checkedStates[localViewHolder2.position] = true;
      this.checkedCount += 1;
      picker.selectedPaths.add(picker.albums[localViewHolder2.position].data);
    }
    if (picker.photoDialog != null)
      picker.photoDialog.updateSelectedCount(this.checkedCount);
    else
      Log.d("PhotoPicker", "mDialogFragment is null when calling onClick");
  }
}
