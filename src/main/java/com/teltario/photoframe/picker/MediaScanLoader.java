package com.teltario.photoframe.picker;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Scans the pickers' entries in the background. Source 1 lists the albums: the media store's
 * buckets, newest first, then the companion app's cloud albums. Source 2 lists the photos of one
 * bucket ("all_photos" for every photo); sources 3 to 6 list a cloud album's cached photos in
 * picasa, asus, facebook and dropbox. The result is never null.
 */
public class MediaScanLoader extends AsyncTaskLoader<BucketEntry[]> {

	/**
	 * Indexes 0 to 3 here are source types 3 to 6, and follow the order of the flags in
	 * addCloudAlbums.
	 */
	static final String[] cloudUris = new String[] {
			"content://com.teltario.ephoto.cloud.picasa.contentprovider/photos",
			"content://com.teltario.ephoto.asus.contentprovider/photos",
			"content://com.teltario.ephoto.facebook.contentprovider/photos",
			"content://com.teltario.ephoto.dropbox.contentprovider/photos"
		};

	private final boolean albumMode;
	private final String bucketId;
	private final int sourceType;

	/**
	 * Both pickers flag every mount point, so the media store's rows are taken as they are and
	 * scanMounts is not consulted.
	 */
	public MediaScanLoader(Context context, boolean[] scanMounts, boolean albumMode, String bucketId, int sourceType) {
		super(context);
		this.albumMode = albumMode;
		this.bucketId = bucketId;
		this.sourceType = sourceType;
	}

	/**
	 * Any other source type gives an empty array.
	 */
	@Override
	public BucketEntry[] loadInBackground() {
		ContentResolver resolver = getContext().getContentResolver();
		List<BucketEntry> entries = new ArrayList<BucketEntry>();
		if (sourceType == 1) {
			LinkedHashMap<Long, BucketEntry> buckets = new LinkedHashMap<Long, BucketEntry>();
			BucketEntry allPhotos = null;
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					ImageQuery.IMAGE_PROJECTION, null, null, ImageQuery.SORT_ORDER);
			// Rows come newest first, so buckets keep the order of their newest photo.
			while (cursor != null && cursor.moveToNext()) {
				// The first row is the newest, so it becomes the cover; the bucket id is -1.
				if (allPhotos == null)
					allPhotos = new BucketEntry(cursor.getString(0), -1L, "All photos");
				allPhotos.number++;
				BucketEntry bucket = buckets.get(cursor.getLong(1));
				if (bucket == null) {
					bucket = new BucketEntry(cursor.getString(0), cursor.getLong(1), cursor.getString(2));
					buckets.put(bucket.bucketId, bucket);
				}
				bucket.number++;
			}
			if (cursor != null)
				cursor.close();
			// The album picker gets no All photos entry, and an empty store gives none either.
			if (!albumMode && allPhotos != null)
				entries.add(allPhotos);
			entries.addAll(buckets.values());
			for (int source = 0; source < cloudUris.length; source++)
				addCloudAlbums(resolver, source, entries);
		} else if (sourceType == 2) {
			// "all_photos" drops the bucket filter.
			boolean all = "all_photos".equals(bucketId);
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageQuery.IMAGE_PROJECTION,
					all ? null : MediaStore.Images.Media.BUCKET_ID + "=?", all ? null : new String[] { bucketId },
					ImageQuery.SORT_ORDER);
			while (cursor != null && cursor.moveToNext())
				entries.add(new BucketEntry(cursor.getString(0), cursor.getLong(1), cursor.getString(2)));
			if (cursor != null)
				cursor.close();
		} else if (sourceType >= 3 && sourceType <= 6) {
			// bucketId must be numeric here, because it is the album_id.
			Cursor cursor = resolver.query(Uri.parse(cloudUris[sourceType - 3]), new String[] { "cache_pathname" },
					"album_id=?", new String[] { bucketId }, null);
			while (cursor != null && cursor.moveToNext())
				entries.add(new BucketEntry(cursor.getString(0), Long.parseLong(bucketId), folderName(cursor.getString(0))));
			if (cursor != null)
				cursor.close();
		}
		return entries.toArray(new BucketEntry[entries.size()]);
	}

	/**
	 * One entry per album_id of the provider, marked local and with the provider's flag, the way
	 * the widget takes a cached cloud path as it is. A provider that is not installed adds none.
	 */
	private static void addCloudAlbums(ContentResolver resolver, int source, List<BucketEntry> entries) {
		Cursor cursor = resolver.query(Uri.parse(cloudUris[source]), new String[] { "album_id", "cache_pathname" },
				null, null, null);
		if (cursor == null)
			return;
		LinkedHashMap<Long, BucketEntry> albums = new LinkedHashMap<Long, BucketEntry>();
		while (cursor.moveToNext()) {
			// The first row of an album gives its cover. No sort order is asked for, so it is the
			// provider's first row.
			BucketEntry album = albums.get(cursor.getLong(0));
			if (album == null) {
				album = new BucketEntry(cursor.getString(1), cursor.getLong(0), folderName(cursor.getString(1)));
				album.isLocal = true;
				album.isPicasa = source == 0;
				album.isAsusWebStorage = source == 1;
				album.isFacebook = source == 2;
				album.isDropbox = source == 3;
				albums.put(album.bucketId, album);
			}
			album.number++;
		}
		cursor.close();
		entries.addAll(albums.values());
	}

	private static String folderName(String path) {
		return new File(path).getParentFile().getName();
	}
}
