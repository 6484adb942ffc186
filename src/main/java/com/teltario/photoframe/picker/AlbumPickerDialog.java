/*
 * Shows the album list in a non-cancelable AlertDialog hosted by an AlbumPicker activity, whose
 * album adapter backs the list. The progress, empty and list views are found in onCreateDialog, so
 * the host can toggle them only after the dialog has been created. Tapping a row stores the
 * album's bucket id text and name on the host and then either returns a result or opens the photo
 * picker. The Cancel button goes to the host's cancelPicking, and any dismiss outside a
 * configuration change finishes the host.
 */
package com.teltario.photoframe.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.teltario.photoframe.R;

public class AlbumPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
   private AdapterView listView;
   private View progressView;
   private View emptyView;
   private AlertDialog dialog;
   /**
    * Refreshed from the host on every click, not when the dialog is created.
    */
   private BucketEntry[] entries;

   public AlbumPickerDialog() {
   }

   /**
    * The title travels in the arguments Bundle, which the fragment framework keeps when it
    * re-creates the fragment. setCancelable(false) stops the back key and outside touches from
    * closing the dialog, which leaves Cancel and an album choice as the ways out.
    */
   public static AlbumPickerDialog newInstance(String title) {
       AlbumPickerDialog dialog = new AlbumPickerDialog();
       dialog.setArguments(new Bundle());
       dialog.getArguments().putString("title", title);
       dialog.setCancelable(false);
       return dialog;
   }

   /**
    * Needs onCreateDialog to have run first, because progressView and listView are found there and
    * are null before then. INVISIBLE rather than GONE keeps their space, so the dialog does not
    * change size when they swap.
    */
   public void setProgressVisible(boolean flag) {
        if (flag) {
            progressView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            progressView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The same precondition applies to emptyView; this call does not touch the list or progress
     * views.
     */
    public void setEmptyVisible(boolean flag) {
        emptyView.setVisibility((flag) ? View.VISIBLE : View.INVISIBLE);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
       String title = getArguments().getString("title");
       LayoutInflater inflater = LayoutInflater.from(getActivity());
       // Inflated with no parent because the AlertDialog supplies the container through setView.
       View photoSelectView = inflater.inflate(R.layout.photo_select_list, null);

       listView = (AdapterView) photoSelectView.findViewById(R.id.photo_selecton_list);
       // The host activity must be an AlbumPicker; this cast and every one below assume it.
       listView.setAdapter(((AlbumPicker) this.getActivity()).getAlbumAdapter());
       listView.setOnItemClickListener(this);

       progressView = photoSelectView.findViewById(R.id.photo_selection_progress);
       emptyView = photoSelectView.findViewById(R.id.empty);

       String cancel = getActivity().getResources().getString(R.string.cancel);
       dialog = new AlertDialog.Builder(getActivity(),
               AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title)
           .setView(photoSelectView)
           .setNegativeButton(cancel, new CancelClickListener(this))
           .create();
       return dialog;
   }

   /**
    * Closing the dialog for any reason but a configuration change finishes the host activity. The
    * null check covers a dismiss after the fragment has been detached.
    */
   @Override
   public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = this.getActivity();
        if (activity != null && !activity.isChangingConfigurations()) {
            activity.finish();
        }
    }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
       String bucketIdText;

       // Positions index this array, so it must line up with the array the adapter drew the rows
       // from.
       entries = ((AlbumPicker) this.getActivity()).getAlbums();
       // The id is kept as decimal text: 42 becomes "42" and -1 becomes "-1".
       bucketIdText = Long.toString(entries[position].bucketId);

       String bucketName = entries[position].bucketName;

        ((AlbumPicker)this.getActivity()).setAlbumPath(bucketIdText);
        ((AlbumPicker)this.getActivity()).setAlbumName(bucketName);

        // The host receives the path and name before any branch runs, so every outcome sees them.
        // The branches are tested in order and the first match wins. Because the first branch
        // catches every entry with isLocal false, a cloud return runs only for an entry that has
        // isLocal true and a cloud flag. Outside album mode, or for a local entry with no flag, an
        // id of -1 opens the photo picker with "all_photos", and any other id opens it with that
        // id's text.
        boolean albumMode = ((AlbumPicker)this.getActivity()).isAlbumMode();

        // In album mode a media store album (not marked local) returns its bucket id and name,
        // and a cloud album returns its cached photo paths; in photo mode every album opens
        // PhotoPicker with its cloud flags.
        if (albumMode && !entries[position].isLocal) {
	        ((AlbumPicker) this.getActivity()).returnAlbumResult();
	    } else if (albumMode && entries[position].isPicasa) {
            ((AlbumPicker) this.getActivity())
                    .returnPicasaAlbum(entries[position].bucketId,
                            entries[position].bucketName);
        } else if (albumMode && entries[position].isAsusWebStorage) {
            ((AlbumPicker) this.getActivity())
                    .returnAsusWebStorageAlbum(entries[position].bucketId,
                            entries[position].bucketName);
        } else if (albumMode && entries[position].isFacebook) {
            ((AlbumPicker) this.getActivity())
                    .returnFacebookAlbum(entries[position].bucketId,
                            entries[position].bucketName);
        } else if (albumMode && entries[position].isDropbox) {
            ((AlbumPicker) this.getActivity())
                    .returnDropboxAlbum(entries[position].bucketId,
                            entries[position].bucketName);
        } else if (bucketIdText.equals("-1")) {
	        ((AlbumPicker) this.getActivity()).openPhotoPicker("all_photos",
                   entries[position].isPicasa,
                   entries[position].isAsusWebStorage,
                   entries[position].isFacebook,
                   entries[position].isDropbox);
	    } else {
	        ((AlbumPicker) this.getActivity()).openPhotoPicker(bucketIdText,
                   entries[position].isPicasa,
                   entries[position].isAsusWebStorage,
                   entries[position].isFacebook,
                   entries[position].isDropbox);
        }
    }
}
