/*
 * Builds a non-cancelable, light-themed alert dialog around a list whose adapter comes from the
 * host PhotoPicker activity, plus a progress view that swaps places with the list. The host passes
 * selection counts into updateSelectedCount, which relabels the confirm button and enables it only
 * for a positive count; onStart reapplies that enabled state from the stored count. Confirm and
 * cancel go through separate listener objects back to the activity, and any dismissal that is not
 * a configuration change finishes the activity. onCreateDialog must run before the update methods,
 * because it creates the alert dialog and the views they touch.
 */
package com.teltario.photoframe.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.photoframe.R;

public class PhotoSelectDialog extends DialogFragment implements
    AdapterView.OnItemClickListener {

  private AlertDialog alertDialog;
  /**
   * Base confirm label, kept so the count suffix is rebuilt from it each time rather than appended
   * to the current text.
   */
  private String positiveText;
  /**
   * Last count applied while the button existed; onStart uses it to restore the button's enabled
   * state.
   */
  private int selectedCount = 0;
  private View progressView;
  private AdapterView listView;

  public static PhotoSelectDialog newInstance(String title) {
    PhotoSelectDialog dialog = new PhotoSelectDialog();

    Bundle bundle = new Bundle();
    // The title travels in the arguments bundle, which the fragment keeps when it is re-created,
    // rather than in a field.
    bundle.putString("title", title);
    dialog.setArguments(bundle);
    // Non-cancelable, so back presses and outside touches do not dismiss it; only the two buttons
    // close it.
    dialog.setCancelable(false);
    return dialog;
  }

  public void updateSelectedCount(int count) {
    // getButton returns null until the dialog has been shown; in that case the count is dropped,
    // not kept for later.
    if (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
      selectedCount = count;
      // For a count of 3 the label becomes the OK text followed by (3) and the button is enabled;
      // 0 or less restores the bare label and disables it.
      if (count > 0) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setText(positiveText + "(" + count + ")");
      } else {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(positiveText);
      }
    } else {
      if (PhotoPicker.debugMode)
        Log.v("PhotoPicker",
            "alerDialog get positive button is null when calling selectedCount");
    }

  }

  public void setProgressVisible(boolean visible) {
    // Requires onCreateDialog to have run, since both views are looked up there.
    progressView.setVisibility(visible ? View.VISIBLE
        : View.INVISIBLE);
    listView.setVisibility(!visible ? View.VISIBLE
        : View.INVISIBLE);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    String title = getArguments().getString("title");

    View view = LayoutInflater.from(getActivity()).inflate(
        R.layout.photo_select_list, null);

    listView = (AdapterView) view.findViewById(R.id.photo_selecton_list);
    // The host activity must be a PhotoPicker; the list shows that activity's own adapter.
    listView.setAdapter(((PhotoPicker) getActivity()).getPhotoAdapter());
    listView.setOnItemClickListener(this);
    progressView = view.findViewById(R.id.photo_selection_progress);

    positiveText = getActivity().getResources().getString(
        android.R.string.ok);
    String negativeText = getActivity().getResources().getString(
    		R.string.cancel);

    alertDialog = new AlertDialog.Builder(getActivity(),
        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title).setView(view)
        .setPositiveButton(positiveText, new PositiveClickListener(this))
        .setNegativeButton(negativeText, new NegativeClickListener(this))
        .create();

    return alertDialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
  }

  /**
   * Any dismissal of the dialog, whether through confirm or cancel, ends the host activity as
   * well; a configuration change keeps it.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    Activity activity = getActivity();
    if (activity != null && !activity.isChangingConfigurations()) {
      activity.finish();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Reapplied on each start because the button only exists once the dialog is shown.
    if (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
      alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
          selectedCount > 0);
    } else {
      if (PhotoPicker.debugMode)
        Log.v("PhotoPicker",
            "alerDialog get positive button is null when calling onStart");
    }
  }
}
