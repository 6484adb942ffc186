/*
 * Robolectric tests check four small pieces the pickers rely on, each used directly against the
 * host application context with no activity or dialog: the widget row store and its defaults, how
 * bucket entries compare, how the title view shortens text in the middle, and the size bound of
 * the recent thumbnail cache. Each test builds its object, acts on it and reads results back
 * through public getters.
 */
package com.teltario.photoframe.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.photoframe.Host;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the pickers and the widget store rest on. */
@RunWith(RobolectricTestRunner.class)
public class PickerRulesTest {

	@Test
	public void storeKeepsRowsGivesDefaultsAndReadsPathsAsJson() throws Exception {
		// Before any row exists for an id, the getters give sentinel values (-1, empty text,
		// false) rather than throwing.
		PhotoFrameDbHelper store = new PhotoFrameDbHelper(Host.app());
		assertEquals(-1, store.getBackground(5));
		assertEquals(-1, store.getIsAlbum(5));
		assertEquals("", store.getAlbumId(5));
		assertFalse(store.isShowButton(5));
		// ensureRows creates rows for ids 5 and 6 with column defaults: zero background and count,
		// and the literal text "null" as the album title.
		store.ensureRows(new int[] { 5, 6 });
		assertEquals(0, store.getBackground(5));
		assertEquals(0, store.getPhotoCount(5));
		assertEquals("null", store.getAlbumTitle(5));
		assertFalse(store.hasPhotos(5));
		// A new row's paths column holds the text "null", which is not a JSON object, so reading
		// paths throws instead of giving an empty list.
		try {
			store.getAlbumPaths(5);
			fail("the 'null' text is no JSON object");
		} catch (JSONException expected) {
		}
		store.setBackground(5, 3);
		store.setAlbumPaths(5, new ArrayList<String>(Arrays.asList("/a b.jpg", "/c\"d.jpg")));
		// Calling ensureRows again for an id that has a row must leave that row as it is; the
		// background set to 3 survives.
		store.ensureRows(new int[] { 5 });
		assertEquals(3, store.getBackground(5));
		// Paths with a space and with a quote come back unchanged from their JSON text.
		assertEquals(Arrays.asList("/a b.jpg", "/c\"d.jpg"), store.getAlbumPaths(5));
		// Deleting id 6 sends it back to the missing-row defaults while id 5 keeps its values.
		store.deleteRows(new int[] { 6 });
		assertEquals(-1, store.getBackground(6));
		assertEquals(3, store.getBackground(5));
		store.close();
	}

	@Test
	public void bucketEntriesMatchByIdOrByPathForTheAllPhotosEntry() {
		// Entries with a real bucket id compare by id alone, whatever their path or name.
		BucketEntry camera = new BucketEntry("/DCIM/Camera/1.jpg", 11, "Camera");
		assertTrue(camera.equals(new BucketEntry("/other.jpg", 11, null)));
		assertFalse(camera.equals(new BucketEntry("/DCIM/Camera/1.jpg", 12, "Camera")));
		// An entry with bucket id -1, as the all-photos one here, compares by path instead: the
		// same file matches, another file does not.
		assertTrue(camera.equals(new BucketEntry("/DCIM/Camera/1.jpg", -1, "All photos")));
		assertFalse(camera.equals(new BucketEntry("/DCIM/Camera/2.jpg", -1, "All photos")));
		// A null bucket name is kept as an empty string.
		assertEquals("", new BucketEntry("/a.jpg", 1, null).bucketName);
	}

	@Test
	public void longTitlesAreCutInTheMiddle() {
		EllipsizingTextView title = new EllipsizingTextView(Host.app());
		title.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
		title.setMaxLines(1);
		String text = "Holidays in the mountains with the whole family 2024";
		title.setText(text);
		title.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		title.layout(0, 0, 200, 100);
		// The text is shortened when drawn, so it is read back only after draw; it keeps the start
		// and end with "..." between.
		title.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		String shown = title.getText().toString();
		assertTrue(shown, shown.startsWith("Holi") && shown.contains("...") && shown.endsWith("2024"));
		assertTrue(shown, shown.length() < text.length());

		// Two lines, as the album list has them, and a title whose first cut still needs three.
		title.setMaxLines(2);
		title.setText("Photos from the summer trip to the northern lakes and the old harbour town with friends (1)");
		title.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		shown = title.getText().toString();
		assertTrue(shown, shown.contains("...") && shown.endsWith("(1)"));
		assertTrue(shown, title.getLineCount() <= 2);

		// Text that fits is left as it is.
		title.setText("Short");
		title.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		assertEquals("Short", title.getText().toString());

		// A line too narrow for six characters keeps only the start and the mark.
		EllipsizingTextView narrow = new EllipsizingTextView(Host.app(),
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLines, "1").build());
		// Here maxLines comes from an attribute set given to the constructor, not from the setter.
		narrow.setLayoutParams(new ViewGroup.LayoutParams(40, 100));
		narrow.setText("abcdefghijklmnopqrstuvwxyz");
		narrow.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		narrow.layout(0, 0, 40, 100);
		narrow.draw(new Canvas(Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888)));
		shown = narrow.getText().toString();
		assertTrue(shown, shown.endsWith("...") && shown.length() < 26);
	}

	@Test
	public void recentThumbnailCacheKeepsThe256LastUsed() {
		// Built with access order true, so get moves an entry to the most recent end: after 256
		// puts, reading "/0" and adding "/256" evicts "/1", the oldest untouched key, and the size
		// stays 256.
		ThumbnailCache cache = new ThumbnailCache(null, 32, 0.75F, true);
		for (int i = 0; i < 256; i++)
			cache.put("/" + i, i);
		cache.get("/0");
		cache.put("/256", 256);
		assertEquals(256, cache.size());
		assertTrue(cache.containsKey("/0"));
		assertFalse(cache.containsKey("/1"));
	}
}
