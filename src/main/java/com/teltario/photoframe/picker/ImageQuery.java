package com.teltario.photoframe.picker;

import android.provider.MediaStore;

/**
 * Projection and order for media store image queries: path, bucket id, bucket name, newest first.
 */
public class ImageQuery {

	public static final String[] IMAGE_PROJECTION = new String[] {
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.BUCKET_ID,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME
		};

	public static final String SORT_ORDER = MediaStore.Images.Media.DATE_TAKEN + " desc";
}
