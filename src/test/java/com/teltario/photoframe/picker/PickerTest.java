/*
 * Robolectric tests drive the album and photo picker activities, the thumbnail loader and the
 * image content provider against a stub media store. Before each test three JPEGs with fixed
 * modification times are written and scanned into two local folders, Beach and Snow, and the first
 * cloud provider gets two photo rows under album 7; Host.reset clears it all afterwards. Helpers
 * wait for the picker's dialog and for its grid to fill before a test taps anything, because the
 * lists load in the background. Results are read back from the activity's shadow: the result code
 * and the path or album extras of the result intent.
 */
package com.teltario.photoframe.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.photoframe.Host;
import com.teltario.photoframe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.HostProvider;

/** Jobs 4, 10, 11 and 12: the cached photo provider, the pickers and their thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	/**
	 * The DCIM root and the three scanned photos; first and second share the Beach folder, third
	 * is alone in Snow.
	 */
	private File dcim;
	private File first;
	private File second;
	private File third;

	@Before
	public void photos() throws Exception {
		Host.emptyExternalStorage();
		HostProvider.mediaStore();
		dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// The tests expect lists newest first by these times: Snow (3000) before Beach, and 2.jpg
		// before 1.jpg inside Beach.
		first = scan(new File(dcim, "Beach"), "1.jpg", 1000);
		second = scan(new File(dcim, "Beach"), "2.jpg", 2000);
		third = scan(new File(dcim, "Snow"), "3.jpg", 3000);
		// Cloud service 0 gets two rows in album 7 whose cache paths lie under picasa-7, which the
		// album picker shows as "picasa-7 (2)".
		HostProvider picasa = HostProvider.cloud(0);
		for (String path : new String[] { "/cache/picasa-7/a.jpg", "/cache/picasa-7/b.jpg" }) {
			ContentValues row = new ContentValues();
			row.put("album_id", 7);
			row.put("cache_pathname", path);
			picasa.insert(Uri.parse("content://" + HostProvider.CLOUD_AUTHORITIES[0] + "/photos"), row);
		}
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private static File scan(File folder, String name, long modified) throws Exception {
		File photo = Host.jpeg(folder, name, 640, 480, 6);
		// The time is set before the scan that follows, so the scan sees the final value.
		photo.setLastModified(modified);
		HostProvider.scan(Host.app().getContentResolver(), photo);
		return photo;
	}

	private static GridView grid() throws InterruptedException {
		// Two polls: first for any dialog, then for the grid to have items and be visible, since
		// looking up the grid before the dialog exists would fail.
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		final GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.photo_selecton_list);
		Host.waitUntil(() -> grid.getAdapter().getCount() > 0 && grid.getVisibility() == View.VISIBLE);
		return grid;
	}

	private static AlbumPicker albumPicker(boolean albumMode) {
		// album-mode true makes a tap return the album itself; false opens the photo picker for
		// it, as the photo-mode test shows.
		return Robolectric.buildActivity(AlbumPicker.class, new Intent().putExtra("album-mode", albumMode)).setup().get();
	}

	private static String title(GridView grid, int position) {
		// Builds a fresh item view for the position instead of reading the grid's children, so it
		// needs no layout pass.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void albumPickerListsLocalAndCloudAlbumsAndReturnsTheTappedOne() throws Exception {
		AlbumPicker picker = albumPicker(true);
		GridView grid = grid();
		// Three entries, the two local buckets newest first and then the cloud album, each title
		// with its photo count in parentheses.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Snow (1)", title(grid, 0));
		assertEquals("Beach (2)", title(grid, 1));
		assertEquals("picasa-7 (2)", title(grid, 2));
		View cloud = grid.getAdapter().getView(2, null, grid);
		// Only the cloud entry shows the photo icon.
		assertEquals(View.VISIBLE, cloud.findViewById(R.id.photo_icon).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.photo_icon).getVisibility());

		// Position 1 is Beach: the result carries its bucket id as album-path and its name as
		// album-name.
		grid.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(HostProvider.bucketId(first.getParentFile()), shadowOf(picker).getResultIntent().getStringExtra("album-path"));
		assertEquals("Beach", shadowOf(picker).getResultIntent().getStringExtra("album-name"));

		AlbumPicker cloudPicker = albumPicker(true);
		// A cloud album returns its cached file paths directly in EXTRA_STREAM, flagged as a web
		// and picasa source, instead of a bucket id.
		grid().performItemClick(null, 2, 2);
		Intent result = shadowOf(cloudPicker).getResultIntent();
		assertEquals(Arrays.asList("/cache/picasa-7/a.jpg", "/cache/picasa-7/b.jpg"),
				result.getStringArrayListExtra(Intent.EXTRA_STREAM));
		assertTrue(result.getBooleanExtra("isWebSource", false));
		assertTrue(result.getBooleanExtra("isPicasa", false));

		// A cloud album with no photo rows returns an empty list, whichever service holds it.
		for (int service = 1; service < 4; service++)
			HostProvider.cloud(service);
		// Album 99 has no rows in any of the four services, so each return method gives an empty
		// list, not a null one.
		for (Runnable pick : new Runnable[] { () -> cloudPicker.returnPicasaAlbum(99L, "Gone"),
				() -> cloudPicker.returnAsusWebStorageAlbum(99L, "Gone"), () -> cloudPicker.returnFacebookAlbum(99L, "Gone"),
				() -> cloudPicker.returnDropboxAlbum(99L, "Gone") }) {
			pick.run();
			assertEquals(Arrays.asList(), shadowOf(cloudPicker).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM));
		}
	}

	@Test
	public void pickersKeepOneDialogThroughARotation() throws Exception {
		// A configuration change recreates the activity; the checks after it show the picker keeps
		// running with exactly one fragment rather than finishing or adding a second one.
		ActivityController<PhotoPicker> photos = Robolectric.buildActivity(PhotoPicker.class,
				new Intent().putExtra("album-bucket-id", HostProvider.bucketId(first.getParentFile()))).setup();
		grid();
		Configuration landscape = new Configuration(Host.app().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		photos.configurationChange(landscape);
		assertFalse(photos.get().isFinishing());
		assertEquals(1, photos.get().getFragmentManager().getFragments().size());
		GridView grid = grid();
		// Item 0 is 2.jpg, the newer Beach photo, so after one tap OK returns only its path.
		grid.getAdapter().getView(0, null, grid).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the posted result and finish run before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(second.getAbsolutePath()),
				shadowOf(photos.get()).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM));

		ActivityController<AlbumPicker> albums = Robolectric.buildActivity(AlbumPicker.class,
				new Intent().putExtra("album-mode", true)).setup();
		grid();
		albums.configurationChange(landscape);
		assertFalse(albums.get().isFinishing());
		assertEquals(1, albums.get().getFragmentManager().getFragments().size());
		// After the rotation position 0 is still Snow, the newest album.
		grid().performItemClick(null, 0, 0);
		assertEquals("Snow", shadowOf(albums.get()).getResultIntent().getStringExtra("album-name"));
	}

	@Test
	public void albumPickerInPhotoModeOpensPhotoPickerAndForwardsItsPaths() throws Exception {
		AlbumPicker picker = albumPicker(false);
		GridView grid = grid();
		// Photo mode puts an All photos entry first, covering all three local photos, which moves
		// the cloud album to position 3.
		assertEquals("All photos (3)", title(grid, 0));
		grid.performItemClick(null, 0, 0);
		Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(PhotoPicker.class.getName(), request.getComponent().getClassName());
		// All photos is requested with the id all_photos; the cloud album is requested with its
		// numeric id and picasa-mode set.
		assertEquals("all_photos", request.getStringExtra("album-bucket-id"));
		grid.performItemClick(null, 3, 3);
		request = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals("7", request.getStringExtra("album-bucket-id"));
		assertTrue(request.getBooleanExtra("picasa-mode", false));

		// The photo picker's result fed back here becomes this picker's own result with the same
		// paths, and the picker finishes.
		shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				Intent.EXTRA_STREAM, new ArrayList<String>(Arrays.asList("/cache/picasa-7/a.jpg"))));
		assertEquals(Arrays.asList("/cache/picasa-7/a.jpg"),
				shadowOf(picker).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void albumPickerRescansOnMediaBroadcastsAndEmptyAlbumResultAndCancels() throws Exception {
		AlbumPicker picker = albumPicker(true);
		final GridView grid = grid();
		// A folder scanned while the picker is open appears only after a media-mounted broadcast;
		// the next one only after a result that carries unmount.
		scan(new File(dcim, "Party"), "4.jpg", 4000);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		Host.waitUntil(() -> grid.getAdapter().getCount() == 4);
		scan(new File(dcim, "Work"), "5.jpg", 5000);
		// Result code 1 with unmount true is what the photo picker sends for an empty album, as a
		// later test checks; here it makes the album picker load again.
		picker.onActivityResult(1, 1, new Intent().putExtra("unmount", true));
		Host.waitUntil(() -> grid.getAdapter().getCount() == 5);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's negative button cancels the picker and finishes it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void photoPickerTogglesChecksAndReturnsCheckedPaths() throws Exception {
		PhotoPicker picker = Robolectric.buildActivity(PhotoPicker.class,
				new Intent().putExtra("album-bucket-id", HostProvider.bucketId(first.getParentFile()))).setup().get();
		GridView grid = grid();
		assertEquals(2, grid.getAdapter().getCount());
		Button ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		// OK starts disabled with nothing checked; its label then counts checks, OK(2) after two
		// taps and OK(1) once the second item is tapped again.
		assertFalse(ok.isEnabled());
		grid.getAdapter().getView(0, null, grid).performClick();
		View item = grid.getAdapter().getView(1, null, grid);
		item.performClick();
		assertEquals("OK(2)", ok.getText().toString());
		// A checked item shows its pressed overlay.
		assertEquals(View.VISIBLE, item.findViewById(R.id.photo_picker_item_pressed).getVisibility());
		item.performClick();
		assertEquals("OK(1)", ok.getText().toString());
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Arrays.asList(second.getAbsolutePath()),
				shadowOf(picker).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void photoPickerListsCloudAlbumCancelsAndReportsEmptyAlbum() throws Exception {
		PhotoPicker cloud = Robolectric.buildActivity(PhotoPicker.class,
				new Intent().putExtra("album-bucket-id", "7").putExtra("picasa-mode", true)).setup().get();
		assertEquals(2, grid().getAdapter().getCount());
		// In picasa-mode the list comes from the cloud rows of album 7; its second entry holds
		// b.jpg's cache path.
		assertEquals("/cache/picasa-7/b.jpg", cloud.albums[1].data);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cloud.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cloud).getResultCode());

		// Bucket 12345 has no photos, so the picker finishes by itself with code 1 and unmount
		// true.
		final PhotoPicker empty = Robolectric.buildActivity(PhotoPicker.class,
				new Intent().putExtra("album-bucket-id", "12345")).setup().get();
		Host.waitUntil(empty::isFinishing);
		assertEquals(1, shadowOf(empty).getResultCode());
		assertTrue(shadowOf(empty).getResultIntent().getBooleanExtra("unmount", false));
	}

	@Test
	public void thumbnailsAreSmallUprightStoredAndReusedWhileFileIsUnchanged() throws Exception {
		ThumbnailLoader loader = new ThumbnailLoader(Host.app());
		final ImageView view = new ImageView(Host.app());
		view.setTag(first.getAbsolutePath());
		loader.loadInto(new VFile(first.getAbsolutePath()), view);
		Host.waitUntil(() -> view.getDrawable() != null);
		Bitmap thumbnail = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The 640x480 source comes back 240x320: halved to 320x240 and turned a quarter, which
		// swaps width and height.
		assertEquals(240, thumbnail.getWidth());
		assertEquals(320, thumbnail.getHeight());
		// The thumbnail is also saved with the file's modified time, which later decides whether
		// the saved copy still serves.
		CachedThumbnail stored = ThumbnailStore.loadThumbnail(Host.app().getContentResolver(), first.getAbsolutePath());
		assertNotNull(stored.bitmap);
		assertEquals(first.lastModified(), stored.modifyTime);
		// The byte decode, the fallback when the file decode gives nothing, samples and turns alike.
		Bitmap fromBytes = loader.decodeSampledBytes(first.getAbsolutePath(), 320, 320);
		assertEquals(240, fromBytes.getWidth());
		assertEquals(320, fromBytes.getHeight());

		ImageView again = new ImageView(Host.app());
		loader.loadInto(new VFile(first.getAbsolutePath()), again);
		// The same loader hands back the very same bitmap object from its recent cache, with no
		// wait, so that path runs synchronously.
		assertSame(thumbnail, ((BitmapDrawable) again.getDrawable()).getBitmap());

		// A new loader has an empty recent cache: the stored row serves while the time matches.
		Host.jpeg(dcim, "1.jpg", 100, 100, 1).renameTo(first);
		first.setLastModified(1000);
		final ImageView stale = load(first);
		assertEquals(240, ((BitmapDrawable) stale.getDrawable()).getBitmap().getWidth());
		first.setLastModified(9000);
		final ImageView fresh = load(first);
		assertEquals(100, ((BitmapDrawable) fresh.getDrawable()).getBitmap().getWidth());
		assertEquals(9000, ThumbnailStore.loadThumbnail(Host.app().getContentResolver(), first.getAbsolutePath()).modifyTime);
	}

	/**
	 * A new loader each call, so nothing comes from a recent cache; it waits for the drawable
	 * because loading is asynchronous.
	 */
	private static ImageView load(File file) throws InterruptedException {
		final ImageView view = new ImageView(Host.app());
		view.setTag(file.getAbsolutePath());
		new ThumbnailLoader(Host.app()).loadInto(new VFile(file.getAbsolutePath()), view);
		Host.waitUntil(() -> view.getDrawable() != null);
		return view;
	}

	@Test
	public void imageProviderServesCachedFilesReadOnlyAndRefusesTheRest() throws Exception {
		// Only files in the .PhotoWidget folder are served; secret.jpg sits one level above, the
		// target of the path tricks below.
		File cache = new File(Environment.getExternalStorageDirectory(), ".PhotoWidget");
		File cached = Host.jpeg(cache, "_p.jpg", 8, 8, 1);
		Host.jpeg(Environment.getExternalStorageDirectory(), "secret.jpg", 8, 8, 1);
		byte[] bytes = Files.readAllBytes(cached.toPath());
		// The URI is the provider's base followed by the bare file name.
		Uri uri = Uri.parse(ImageProvider.BASE_URI + cached.getName());
		assertEquals("image/jpeg", Host.app().getContentResolver().getType(uri));
		try (InputStream in = Host.app().getContentResolver().openInputStream(uri)) {
			assertEquals(cached.length(), in.readAllBytes().length);
		}
		// Opening for writing must fail, and the file's bytes must stay the same.
		try (OutputStream out = Host.app().getContentResolver().openOutputStream(uri)) {
			out.write(1);
			fail("written");
		} catch (Exception expected) {
		}
		assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));
		// Both a plain ../ and its percent-encoded form must fail with FileNotFoundException.
		for (String outside : new String[] { "../secret.jpg", "..%2Fsecret.jpg" }) {
			try {
				Host.app().getContentResolver().openInputStream(Uri.parse(ImageProvider.BASE_URI + outside)).close();
				fail(outside);
			} catch (FileNotFoundException expected) {
			}
		}
		// On a provider instance made directly, insert, update, delete and query must each throw a
		// runtime exception.
		ImageProvider provider = new ImageProvider();
		for (Runnable write : new Runnable[] { () -> provider.insert(uri, new ContentValues()),
				() -> provider.update(uri, new ContentValues(), null, null), () -> provider.delete(uri, null, null),
				() -> provider.query(uri, null, null, null, null) })
			try {
				write.run();
				fail("allowed");
			} catch (RuntimeException expected) {
			}
	}
}
