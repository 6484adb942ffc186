/*
 * Drives each dialog activity against the placed widget and then reads the widget's settings back
 * from its store. Robolectric does not run a requested activity, so answer takes the next queued
 * request from a caller and feeds it a result the test builds. album and photos build those
 * results the way a picker returns them. The routing tests check both which activity or action was
 * requested and what the store holds afterwards. Menu tests compare item labels in display order.
 */
package com.teltario.photoframe.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;

import com.teltario.photoframe.Host;
import com.teltario.photoframe.PlacedWidget;
import com.teltario.photoframe.R;
import com.teltario.photoframe.widgets.PhotoFrameMediaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.HostProvider;

/** Jobs 1, 7, 8 and 9: the configure activity, the settings menu and the two choosers. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest extends PlacedWidget {

	/**
	 * Runs only tasks already queued, with no sleep, so waiting on background threads is left to
	 * Host.waitUntil.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so that a dialog shown from a post during setup is already the latest one.
	 */
	private static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The configure and option activities read the widget from this extra.
	 */
	private Intent forWidget() {
		return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}

	/**
	 * Labels come from each adapter item's toString, in display order.
	 */
	private static String[] items(AlertDialog dialog) {
		ListView list = dialog.getListView();
		String[] items = new String[list.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = list.getAdapter().getItem(i).toString();
		return items;
	}

	/**
	 * For example, album("42", "Trip") later reads back from the store as album id 42 with title
	 * Trip and is-album 1.
	 */
	private static Intent album(String bucketId, String name) {
		return new Intent().putExtra("album-mode", true).putExtra("studio-mode", false).putExtra("album-path", bucketId)
				.putExtra("album-name", name);
	}

	/**
	 * The paths travel in EXTRA_STREAM, and the album-name decides how they are stored: Many
	 * photos stores is-album 0, while All photos with bucket ids stores 2.
	 */
	private static Intent photos(String name, String... paths) {
		return new Intent().putExtra("album-mode", false).putExtra("studio-mode", false).putExtra("album-name", name)
				.putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<String>(Arrays.asList(paths)));
	}

	/**
	 * Returns the request so a test can check which activity or action was asked for.
	 */
	private static Intent answer(Activity caller, int resultCode, Intent data) {
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, resultCode, data);
		return request;
	}

	/**
	 * Installs the photo app's package plus a resolver entry for the stamp picker action, which
	 * adds Stamp photos to the choose-photo menu.
	 */
	private static void photoAppWithStampPicker() {
		PackageInfo photoApp = new PackageInfo();
		photoApp.packageName = "com.teltario.ephoto";
		shadowOf(Host.app().getPackageManager()).installPackage(photoApp);
		ResolveInfo stampPicker = new ResolveInfo();
		stampPicker.activityInfo = new ActivityInfo();
		stampPicker.activityInfo.packageName = "com.teltario.ephoto";
		stampPicker.activityInfo.name = "StampPicker";
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent("ASUS_PHOTO_STAMP_ALBUM_PICKER"),
				stampPicker);
	}

	@Test
	public void configureStoresFrameAndSourceThenReportsOkWithWidgetId() throws Exception {
		ActivityController<FrameConfigureDialog> controller = Robolectric.buildActivity(FrameConfigureDialog.class,
				forWidget()).setup();
		FrameConfigureDialog configure = controller.get();
		AlertDialog dialog = dialog();
		GridView frames = dialog.findViewById(R.id.frame_selecton_list);
		assertEquals(4, frames.getAdapter().getCount());
		// In the configure dialog a tile click stores the style at once, before the positive
		// button.
		frames.getAdapter().getView(2, null, frames).performClick();
		assertEquals(2, store.getBackground(widgetId));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button leads to the photo chooser, and answering it with album 42 makes the
		// activity store the album and report OK.
		Intent request = answer(configure, Activity.RESULT_OK, album("42", "Trip"));
		assertEquals(ChoosePhotoDialog.class.getName(), request.getComponent().getClassName());
		assertEquals(1, store.getIsAlbum(widgetId));
		assertEquals("42", store.getAlbumId(widgetId));
		assertEquals("Trip", store.getAlbumTitle(widgetId));
		assertTrue(store.isShowButton(widgetId));
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// Finishing may follow background work, so the test waits with sleeps rather than a single
		// idle.
		Host.waitUntil(configure::isFinishing);
		// Its end leaves the rest of the process, the widget's store among it, running.
		controller.pause().stop().destroy();
		assertEquals(2, store.getBackground(widgetId));
	}

	@Test
	public void configureRoutesPhotoListsAlbumListsAndStampPhotos() throws Exception {
		FrameConfigureDialog configure = Robolectric.buildActivity(FrameConfigureDialog.class, forWidget()).setup().get();
		// Calling launchPhotoPicker directly skips the frame step, so each answer goes straight to
		// source handling.
		configure.launchPhotoPicker();
		answer(configure, Activity.RESULT_OK, photos("Many photos", "/a.jpg", "/b.jpg"));
		assertEquals(0, store.getIsAlbum(widgetId));
		assertEquals(Arrays.asList("/a.jpg", "/b.jpg"), store.getAlbumPaths(widgetId));
		assertEquals(2, store.getPhotoCount(widgetId));

		configure.launchPhotoPicker();
		// Bucket ids under the name All photos are kept as the paths, with is-album 2.
		answer(configure, Activity.RESULT_OK, photos("All photos", "7", "9"));
		assertEquals(2, store.getIsAlbum(widgetId));
		assertEquals(Arrays.asList("7", "9"), store.getAlbumPaths(widgetId));

		configure.launchPhotoPicker();
		// A web source comes as album mode with a null album path and its cached files in
		// EXTRA_STREAM; it is stored like a photo list with is-album 0.
		answer(configure, Activity.RESULT_OK, album(null, "Picasa trip").putExtra("isWebSource", true)
				.putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<String>(Arrays.asList("/c/picasa-1.jpg"))));
		assertEquals(0, store.getIsAlbum(widgetId));
		assertEquals(Arrays.asList("/c/picasa-1.jpg"), store.getAlbumPaths(widgetId));

		File photo = Host.jpeg(Environment.getExternalStorageDirectory(), "stamp.jpg", 8, 8, 1);
		String uri = HostProvider.scan(Host.app().getContentResolver(), photo).toString();
		configure.launchPhotoPicker();
		// In studio mode the entries are content URIs, resolved back to file paths, so the scanned
		// URI is stored as the photo's absolute path.
		answer(configure, Activity.RESULT_OK, photos("Stamps", uri).putExtra("studio-mode", true));
		assertEquals(Arrays.asList(photo.getAbsolutePath()), store.getAlbumPaths(widgetId));
	}

	@Test
	public void configureCancelAndBackGiveUpTheWidget() {
		ActivityController<FrameConfigureDialog> controller = Robolectric.buildActivity(FrameConfigureDialog.class,
				forWidget()).setup();
		FrameConfigureDialog configure = controller.get();
		// The negative button cancels and finishes the activity.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		assertTrue(configure.isFinishing());
		controller.pause().stop();

		FrameConfigureDialog back = Robolectric.buildActivity(FrameConfigureDialog.class, forWidget()).setup().get();
		AlertDialog dialog = dialog();
		// Back on key up is consumed and finishes the activity.
		assertTrue(back.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(back.isFinishing());
		// A canceled answer from the chooser leaves the result canceled too.
		back.launchPhotoPicker();
		answer(back, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	@Test
	public void screenOrientationFollowsRotationAndNaturalShape() {
		WindowManager windowManager = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
		ShadowDisplay display = shadowOf(windowManager.getDefaultDisplay());
		// The last two rows show that rotation is judged against the natural shape: 1920 by 1080
		// at rotation 0 is landscape, and 1080 by 1920 at rotation 90 is reverse portrait.
		int[][] cases = { // width, height, rotation, expected
				{ 1080, 1920, Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT },
				{ 1080, 1920, Surface.ROTATION_180, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT },
				{ 1920, 1080, Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
				{ 1920, 1080, Surface.ROTATION_270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE },
				{ 1920, 1080, Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
				{ 1080, 1920, Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT } };
		for (int[] c : cases) {
			display.setWidth(c[0]);
			display.setHeight(c[1]);
			display.setRotation(c[2]);
			// The case itself is the assertion message, so a failure names its row.
			assertEquals(Arrays.toString(c), c[3], FrameConfigureDialog.getScreenOrientation(windowManager));
		}
	}

	@Test
	public void optionMenuItemsFollowSlideshowAndPhotoCount() {
		// A count above one with slideshow on gives Stop; with it off, Start; a count of one drops
		// the slideshow item altogether.
		store.setCount(widgetId, 3);
		store.setSlideshow(widgetId, 1);
		ActivityController<OptionDialog> menu = Robolectric.buildActivity(OptionDialog.class, forWidget()).setup();
		assertArrayEquals(new String[] { "Frame style", "Choose photos", "Stop slideshow" }, items(dialog()));
		// A rotation brings the same menu back.
		Configuration landscape = new Configuration(Host.app().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		menu.configurationChange(landscape);
		assertFalse(menu.get().isFinishing());
		assertArrayEquals(new String[] { "Frame style", "Choose photos", "Stop slideshow" }, items(dialog()));
		store.setSlideshow(widgetId, 0);
		Robolectric.buildActivity(OptionDialog.class, forWidget()).setup();
		assertArrayEquals(new String[] { "Frame style", "Choose photos", "Start slideshow" }, items(dialog()));
		store.setCount(widgetId, 1);
		Robolectric.buildActivity(OptionDialog.class, forWidget()).setup();
		assertArrayEquals(new String[] { "Frame style", "Choose photos" }, items(dialog()));
	}

	@Test
	public void optionMenuRoutesFrameStylePhotosAndSlideshow() throws Exception {
		store.setCount(widgetId, 3);
		OptionDialog frame = Robolectric.buildActivity(OptionDialog.class, forWidget()).setup().get();
		// Item 0 requests the frame chooser for the same widget.
		shadowOf(dialog()).clickOnItem(0);
		Intent request = shadowOf(frame).getNextStartedActivityForResult().intent;
		assertEquals(ChooseFrameDialog.class.getName(), request.getComponent().getClassName());
		assertEquals(widgetId, request.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		OptionDialog choose = Robolectric.buildActivity(OptionDialog.class, forWidget()).setup().get();
		shadowOf(dialog()).clickOnItem(1);
		// Choosing photos from this menu also turns the slideshow on in the store.
		request = answer(choose, Activity.RESULT_OK, album("42", "Trip"));
		assertEquals(ChoosePhotoDialog.class.getName(), request.getComponent().getClassName());
		assertEquals("42", store.getAlbumId(widgetId));
		assertTrue(store.isSlideshow(widgetId));
		Host.waitUntil(choose::isFinishing);

		OptionDialog slideshow = Robolectric.buildActivity(OptionDialog.class, forWidget()).setup().get();
		shadowOf(dialog()).clickOnItem(2);
		// The last broadcast sent must be the slideshow toggle for this widget.
		Intent sent = shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1);
		assertEquals("com.teltario.photoframe.widgets.SLIDESHOW_ACTION", sent.getAction());
		assertEquals(widgetId, sent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(slideshow.isFinishing());

		OptionDialog cancel = Robolectric.buildActivity(OptionDialog.class, forWidget()).setup().get();
		// The negative button closes the menu.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(cancel.isFinishing());
	}

	@Test
	public void chooseFramePreselectsStoredStyleAndStoresTheNewOne() {
		store.setBackground(widgetId, 2);
		ChooseFrameDialog choose = Robolectric.buildActivity(ChooseFrameDialog.class, forWidget()).setup().get();
		AlertDialog dialog = dialog();
		// The stored style 2 is the only checked tile.
		assertArrayEquals(new Boolean[] { false, false, true, false }, choose.checkedStates);
		GridView frames = dialog.findViewById(R.id.frame_selecton_list);
		// In this dialog a tile click only marks the choice; the store changes on the positive
		// button.
		frames.getAdapter().getView(3, null, frames).performClick();
		assertEquals(2, store.getBackground(widgetId));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, store.getBackground(widgetId));
		// Style 3 rebuilds the widget with the ribbon layout, whose id lands in the frame tag.
		assertEquals(R.layout.asus_photoframe_widget_ribbon, shadowOf(AppWidgetManager.getInstance(Host.app()))
				.getViewFor(widgetId).getTag(com.android.internal.R.id.widget_frame));
		assertTrue(choose.isFinishing());
	}

	@Test
	public void choosePhotoMenuDependsOnPhotoAppAndPhotos() throws Exception {
		Robolectric.buildActivity(ChoosePhotoDialog.class).setup();
		// With no photo scanned and no photo app there are two items; a scanned photo adds All
		// photos, and the stamp picker adds Stamp photos before it.
		assertArrayEquals(new String[] { "Albums", "Photos" }, items(dialog()));
		HostProvider.scan(Host.app().getContentResolver(), Host.jpeg(Host.app().getFilesDir(), "a.jpg", 8, 8, 1));
		Robolectric.buildActivity(ChoosePhotoDialog.class).setup();
		assertArrayEquals(new String[] { "Albums", "Photos", "All photos" }, items(dialog()));
		photoAppWithStampPicker();
		Robolectric.buildActivity(ChoosePhotoDialog.class).setup();
		assertArrayEquals(new String[] { "Albums", "Photos", "Stamp photos", "All photos" }, items(dialog()));
	}

	@Test
	public void choosePhotoRoutesEachItem() throws Exception {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// Two photos in A and one in B give two buckets, and All photos returns each bucket id
		// once; both lists are sorted because the order is not fixed.
		HostProvider.scan(Host.app().getContentResolver(), Host.jpeg(new File(dcim, "A"), "1.jpg", 8, 8, 1));
		HostProvider.scan(Host.app().getContentResolver(), Host.jpeg(new File(dcim, "A"), "2.jpg", 8, 8, 1));
		HostProvider.scan(Host.app().getContentResolver(), Host.jpeg(new File(dcim, "B"), "3.jpg", 8, 8, 1));
		ChoosePhotoDialog all = Robolectric.buildActivity(ChoosePhotoDialog.class).setup().get();
		// Item 2 is All photos here because the photo app is not yet installed.
		shadowOf(dialog()).clickOnItem(2);
		Intent result = shadowOf(all).getResultIntent();
		ArrayList<String> buckets = result.getStringArrayListExtra(Intent.EXTRA_STREAM);
		buckets.sort(null);
		ArrayList<String> expected = new ArrayList<String>(Arrays.asList(
				HostProvider.bucketId(new File(dcim, "A")), HostProvider.bucketId(new File(dcim, "B"))));
		expected.sort(null);
		assertEquals(expected, buckets);
		assertEquals("All photos", result.getStringExtra("album-name"));
		assertFalse(result.getBooleanExtra("album-mode", true));

		ChoosePhotoDialog albums = Robolectric.buildActivity(ChoosePhotoDialog.class).setup().get();
		shadowOf(dialog()).clickOnItem(0);
		// The album request is sent in album mode, and the result passes album mode on.
		Intent request = answer(albums, Activity.RESULT_OK, new Intent().putExtra("album-path", "5"));
		assertTrue(request.getBooleanExtra("album-mode", false));
		assertTrue(shadowOf(albums).getResultIntent().getBooleanExtra("album-mode", false));

		ChoosePhotoDialog photos = Robolectric.buildActivity(ChoosePhotoDialog.class).setup().get();
		shadowOf(dialog()).clickOnItem(1);
		answer(photos, Activity.RESULT_OK, new Intent());
		assertEquals("Many photos", shadowOf(photos).getResultIntent().getStringExtra("album-name"));

		photoAppWithStampPicker();
		ChoosePhotoDialog stamps = Robolectric.buildActivity(ChoosePhotoDialog.class).setup().get();
		// With the photo app installed, item 2 is now Stamp photos, which requests the stamp
		// picker's action and returns studio mode.
		shadowOf(dialog()).clickOnItem(2);
		request = answer(stamps, Activity.RESULT_OK, new Intent());
		assertEquals("ASUS_PHOTO_STAMP_ALBUM_PICKER", request.getAction());
		assertTrue(shadowOf(stamps).getResultIntent().getBooleanExtra("studio-mode", false));

		ChoosePhotoDialog cancel = Robolectric.buildActivity(ChoosePhotoDialog.class).setup().get();
		// Cancel gives a canceled result and finishes.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		assertTrue(cancel.isFinishing());
	}
}
