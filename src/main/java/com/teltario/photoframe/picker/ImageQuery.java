package com.teltario.photoframe.picker;

import android.provider.MediaStore;

/**
 * Projection and order for media store image queries: PhotoPicker's columns (path, bucket id,
 * bucket name), newest first.
 */
public class ImageQuery {

	/**
	 * This is the same array as PhotoPicker's, not a copy.
	 */
	public static final String[] IMAGE_PROJECTION = PhotoPicker.photoColumns;

	/**
	 * The loader relies on this order: each bucket's first row is its newest photo.
	 */
	public static final String SORT_ORDER = MediaStore.Images.Media.DATE_TAKEN + " desc";
}
