/*
 * Robolectric tests drive the photo frame widget as the launcher and the system would: broadcasts
 * to the provider, the remote views factory that fills the photo stack, the screen service, alarms
 * and media changes. The class extends PlacedWidget, which supplies widgetId and store for a
 * widget already placed; tests set values in that store, trigger the code, then read the rendered
 * views back from the widget manager's shadow. Helpers turn scheduled alarms into short action
 * names, reach the store's refresh thread, and build a factory the way the launcher's adapter
 * does, calling onCreate and then onDataSetChanged.
 */
package com.teltario.photoframe.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.teltario.photoframe.Host;
import com.teltario.photoframe.PlacedWidget;
import com.teltario.photoframe.R;
import com.teltario.photoframe.picker.ImageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.HostProvider;

/** Jobs 2, 3, 5, 6, 13, 14, 15 and 16: the widget as the launcher and the system drive it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends PlacedWidget {

	private View view() {
		return view(widgetId);
	}

	private View view(int id) {
		// The view the manager shadow last rendered for that widget id.
		return shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id);
	}

	private int layout(int id) {
		// The layout resource id of the last update, read from the tag the root view carries under
		// widget_frame.
		return (Integer) view(id).getTag(com.android.internal.R.id.widget_frame);
	}

	private int layout() {
		return layout(widgetId);
	}

	private void receive(String action) {
		receive(action, widgetId);
	}

	private void receive(String action, int id) {
		// A new provider for each call, fed an intent with only the action and the widget id.
		new PhotoFrameWidgetProvider().onReceive(Host.app(),
				new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	/** The thread on which the widget store posts its refreshes. */
	private static Looper storeLooper() {
		// Read by reflection from the store's field named handler; its looper has to be idled for
		// posted refreshes to run.
		return ((Handler) ReflectionHelpers.getField(PhotoFrameWidgetProvider.getWidgetStore(Host.app()), "handler"))
				.getLooper();
	}

	/** The actions of the scheduled alarms, with "+" for a repeating one. */
	private List<String> alarms() {
		List<String> alarms = new ArrayList<String>();
		// Each action loses its package prefix, so the repeating slideshow alarm shows as
		// "NEXTPHOTO_ACTION+".
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) Host.app().getSystemService(
				AlarmManager.class)).getScheduledAlarms())
			alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction().replace("com.teltario.photoframe.widgets.", "")
					+ (alarm.interval > 0 ? "+" : ""));
		return alarms;
	}

	/** The widget's photo factory, created and loaded as the launcher's adapter does. */
	private StackRemoteViewsFactory factory() {
		// The widget id travels as the scheme-specific part of the data URI; onDataSetChanged,
		// which loads the photos, must come after onCreate.
		StackRemoteViewsFactory factory = (StackRemoteViewsFactory) Robolectric.setupService(PhotoFrameWidgetService.class)
				.onGetViewFactory(new Intent().setData(Uri.fromParts("content", String.valueOf(widgetId), null)));
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	@Test
	public void showPicksStoredFrameAndNoPhotosView() {
		// Background 2 selects the wood layout; with the no-photos flag set the empty image shows,
		// the stack is invisible, settings stays visible and next is hidden.
		store.setBackground(widgetId, 2);
		store.setNoPhotos(widgetId, 1);
		store.setShowButton(widgetId, 1);
		PhotoFrameWidgetProvider.updateWidget(Host.app(), "com.teltario.photoframe.widgets.SET_ENVIRONMENT", widgetId);
		assertEquals(R.layout.asus_photoframe_widget_wood, layout());
		ImageView empty = view().findViewById(R.id.photo_canvas_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertNotNull(empty.getDrawable());
		assertEquals(View.INVISIBLE, view().findViewById(R.id.my_viewflipper).getVisibility());
		assertEquals(View.VISIBLE, view().findViewById(R.id.photo_settings).getVisibility());
		assertEquals(View.INVISIBLE, view().findViewById(R.id.photo_next).getVisibility());

		store.setNoPhotos(widgetId, 0);
		// With the flag cleared and a count of 3 the stack and the next arrow show again.
		store.setCount(widgetId, 3);
		PhotoFrameWidgetProvider.updateWidget(Host.app(), "com.teltario.photoframe.widgets.SET_ENVIRONMENT", widgetId);
		assertEquals(View.VISIBLE, view().findViewById(R.id.my_viewflipper).getVisibility());
		assertEquals(View.VISIBLE, view().findViewById(R.id.photo_next).getVisibility());
	}

	@Test
	public void serveCachesPhotoUprightAndSmallAndImageProviderServesIt() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
		// A 2000x800 photo: the cached copy read back later is 400x1000, turned to 800x2000 and
		// then halved.
		File photo = Host.jpeg(folder, "wide.jpg", 2000, 800, 6);
		HostProvider.scan(Host.app().getContentResolver(), photo);
		store.setIsAlbum(widgetId, 1);
		store.setAlbumId(widgetId, HostProvider.bucketId(folder));

		StackRemoteViewsFactory factory = factory();
		// Loading writes the count of one back to the store, and hasPhotos, which turns true when
		// nothing loads, stays false.
		assertEquals(1, factory.getCount());
		assertEquals(1, store.getPhotoCount(widgetId));
		assertFalse(store.hasPhotos(widgetId));
		RemoteViews views = factory.getViewAt(0);
		// Marked as a collection child, as the launcher's adapter does, so the tap's fill-in applies.
		ReflectionHelpers.callInstanceMethod(views, "addFlags", ClassParameter.from(int.class, 2));
		View item = views.apply(Host.app(), null);
		Uri uri = ReflectionHelpers.getField(item, "mUri");
		// The image URI is the provider's base plus the full path with each slash turned into an
		// underscore.
		assertEquals(ImageProvider.BASE_URI + photo.getPath().replace('/', '_'), uri.toString());
		assertEquals("image/jpeg", Host.app().getContentResolver().getType(uri));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (InputStream in = Host.app().getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, bounds);
		}
		assertEquals(400, bounds.outWidth);
		assertEquals(1000, bounds.outHeight);
		Intent tap = ReflectionHelpers.getField(item.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
		// Without the photo app installed, a tap opens the photo's media store row and names no
		// component.
		assertEquals("content://media/external/images/media/1", tap.getDataString());
		assertNull(tap.getComponent());
		// Serving also creates a .nomedia file in the cache folder.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".PhotoWidget/.nomedia").exists());

		// A cloud photo the photo app holds no row for opens in that app as its file.
		File cloud = Host.jpeg(new File(Environment.getExternalStorageDirectory(), "cache/picasa-7"), "a.jpg", 8, 8, 1);
		store.setIsAlbum(widgetId, 0);
		store.setAlbumPaths(widgetId, new ArrayList<String>(Arrays.asList(cloud.getPath())));
		// Once the photo app is installed, a tap on a cloud photo with no media row targets its
		// EPhoto activity with a file URI.
		PackageInfo photoApp = new PackageInfo();
		photoApp.packageName = "com.teltario.ephoto";
		shadowOf(Host.app().getPackageManager()).installPackage(photoApp);
		views = factory().getViewAt(0);
		ReflectionHelpers.callInstanceMethod(views, "addFlags", ClassParameter.from(int.class, 2));
		tap = ReflectionHelpers.getField(views.apply(Host.app(), null).getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
		assertEquals("file://" + cloud.getPath(), tap.getDataString());
		assertEquals("com.teltario.ephoto.app.EPhoto", tap.getComponent().getClassName());
	}

	@Test
	public void serveMarksEmptyWhenNoPhotos() {
		// With nothing set up the factory loads no photos, sets hasPhotos and redraws the widget
		// with the empty image.
		StackRemoteViewsFactory factory = factory();
		assertEquals(0, factory.getCount());
		assertTrue(store.hasPhotos(widgetId));
		assertEquals(View.VISIBLE, view().findViewById(R.id.photo_canvas_empty).getVisibility());
	}

	@Test
	public void loadPhotosDropsUnknownPathsTakesCloudPathsAndCollectsAlbumLists() throws Exception {
		File beach = new File(Environment.getExternalStorageDirectory(), "DCIM/Beach");
		File snow = new File(Environment.getExternalStorageDirectory(), "DCIM/Snow");
		File known = Host.jpeg(beach, "1.jpg", 8, 8, 1);
		Uri row = HostProvider.scan(Host.app().getContentResolver(), known);
		HostProvider.scan(Host.app().getContentResolver(), Host.jpeg(snow, "2.jpg", 8, 8, 1));
		// Mode 0 is a list of paths: only paths with a media row are kept, and each item carries
		// that row's URI.
		store.setIsAlbum(widgetId, 0);
		store.setAlbumTitle(widgetId, "Many photos");
		store.setAlbumPaths(widgetId, new ArrayList<String>(Arrays.asList(known.getPath(), "/gone.jpg")));
		StackRemoteViewsFactory factory = factory();
		assertEquals(1, factory.getCount());
		assertEquals(row, factory.getItem(0).uri);

		// Cloud cache paths are kept without a row, with a null URI, while an unknown local path
		// is still dropped.
		store.setAlbumPaths(widgetId, new ArrayList<String>(Arrays.asList("/cache/picasa-1.jpg", "/gone.jpg")));
		// onDataSetChanged reloads from the store, so the same factory picks up each change.
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());
		assertNull(factory.getItem(1).uri);

		// Mode 2 reads the paths as bucket ids and gathers the photos of every bucket, one each
		// here.
		store.setIsAlbum(widgetId, 2);
		store.setAlbumTitle(widgetId, "All photos");
		store.setAlbumPaths(widgetId, new ArrayList<String>(Arrays.asList(
				HostProvider.bucketId(beach), HostProvider.bucketId(snow))));
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());
		assertEquals(2, store.getPhotoCount(widgetId));
	}

	@Test
	public void nextAndPreviousShowArrowsThenHideAfterFiveSeconds() {
		// Hiding first sets the next arrow's alpha to 0, so the later 255 shows it was the step
		// that brought it back.
		receive("com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION");
		assertEquals(0, ((ImageView) view().findViewById(R.id.photo_next)).getImageAlpha());
		receive("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION");
		assertEquals(255, ((ImageView) view().findViewById(R.id.photo_next)).getImageAlpha());
		ShadowAlarmManager.ScheduledAlarm hide = shadowOf((AlarmManager) Host.app().getSystemService(AlarmManager.class))
				.peekNextScheduledAlarm();
		assertEquals("com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION", shadowOf(hide.operation).getSavedIntent().getAction());
		// The hide alarm is due about 5000 ms on, within a second either way.
		assertEquals(5000, hide.triggerAtTime - System.currentTimeMillis(), 1000);
		receive("com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION");
		receive("com.teltario.photoframe.widgets.LASTPHOTO_ACTION");
		assertEquals(255, ((ImageView) view().findViewById(R.id.photo_last)).getImageAlpha());

		// Another widget's slideshow leaves this one's steps as they were.
		int other = Host.placeWidget();
		// Toggling the slideshow of a second widget must not stop this widget's arrow from showing
		// on its next step.
		receive("com.teltario.photoframe.widgets.SLIDESHOW_ACTION", other);
		receive("com.teltario.photoframe.widgets.HIDE_BUTTON_ACTION");
		receive("com.teltario.photoframe.widgets.NEXTPHOTO_ACTION");
		assertEquals(255, ((ImageView) view().findViewById(R.id.photo_next)).getImageAlpha());
	}

	@Test
	public void slideshowTogglesFlagAlarmAndArrows() {
		store.setCount(widgetId, 3);
		// Turning the slideshow on sets the flag, schedules a repeating next-photo alarm and hides
		// the arrow; a second toggle undoes all three.
		receive("com.teltario.photoframe.widgets.SLIDESHOW_ACTION");
		assertTrue(store.isSlideshow(widgetId));
		assertTrue(alarms().contains("NEXTPHOTO_ACTION+"));
		assertEquals(View.INVISIBLE, view().findViewById(R.id.photo_next).getVisibility());

		receive("com.teltario.photoframe.widgets.SLIDESHOW_ACTION");
		assertFalse(store.isSlideshow(widgetId));
		assertFalse(alarms().contains("NEXTPHOTO_ACTION+"));
		assertEquals(View.VISIBLE, view().findViewById(R.id.photo_next).getVisibility());
	}

	@Test
	public void mediaChangeRefreshesWidgetsSevenSecondsLater() throws Exception {
		store.setCount(widgetId, 3);
		store.setShowButton(widgetId, 1);
		// Scanning a new image changes the media store; the store's refresh is posted with a
		// delay, so idling at once still leaves next hidden.
		HostProvider.scan(Host.app().getContentResolver(), Host.jpeg(Host.app().getFilesDir(), "new.jpg", 8, 8, 1));
		Looper storeLooper = storeLooper();
		shadowOf(storeLooper).idle();
		assertEquals(View.INVISIBLE, view().findViewById(R.id.photo_next).getVisibility());
		// After 7000 ms of clock the posted refresh runs and next shows, as showButton and the
		// count allow.
		SystemClock.sleep(7000);
		shadowOf(storeLooper).idle();
		assertEquals(View.VISIBLE, view().findViewById(R.id.photo_next).getVisibility());
	}

	@Test
	public void screenServiceKeepsReceiverThatFollowsScreenAndConfiguration() throws Exception {
		// The started service registers a receiver: screen off removes a slideshow widget's
		// repeating alarm, screen on schedules it again.
		ScreenService service = Robolectric.setupService(ScreenService.class);
		store.setSlideshow(widgetId, 1);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alarms().contains("NEXTPHOTO_ACTION+"));
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms().contains("NEXTPHOTO_ACTION+"));

		int other = Host.placeWidget();
		store.setBackground(widgetId, 3);
		store.setBackground(other, 2);
		// A configuration change redraws every widget with its own background once the store
		// thread is idled after 500 ms: 3 gives the ribbon layout, 2 the wood one.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		Looper storeLooper = storeLooper();
		SystemClock.sleep(500);
		shadowOf(storeLooper).idle();
		assertEquals(R.layout.asus_photoframe_widget_ribbon, layout());
		assertEquals(R.layout.asus_photoframe_widget_wood, layout(other));

		// After onDestroy the receiver no longer reacts: screen on changes nothing, so the earlier
		// alarm is still there though the slideshow flag was cleared.
		service.onDestroy();
		store.setSlideshow(widgetId, 0);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms().contains("NEXTPHOTO_ACTION+"));
	}

	@Test
	public void removingWidgetsCancelsAlarmsDeletesRowAndClearsCaches() throws Exception {
		store.setCount(widgetId, 3);
		receive("com.teltario.photoframe.widgets.SLIDESHOW_ACTION");
		File cached = new File(Environment.getExternalStorageDirectory(), ".PhotoWidget/_a.jpg");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		// Deleting the widget cancels its alarms and deletes its row, so the background reads the
		// -1 default.
		receive(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		assertEquals(Arrays.asList(), alarms());
		assertEquals(-1, store.getBackground(widgetId));

		// The disabled broadcast stops the screen service and removes the whole cache folder.
		receive(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertEquals(ScreenService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(cached.getParentFile().exists());
		// The store stays dropped, so the next widget placed starts the screen service again.
		shadowOf(Host.app()).clearStartedServices();
		Host.placeWidget();
		assertEquals(ScreenService.class.getName(),
				shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void otherBroadcastsRedrawAndStoreButtonMode() {
		store.setBackground(widgetId, 1);
		PackageInfo photoApp = new PackageInfo();
		photoApp.packageName = "com.teltario.ephoto";
		shadowOf(Host.app().getPackageManager()).installPackage(photoApp);
		// A package-added broadcast for the photo app redraws in background 1's black layout and
		// points the stack's tap at that app's EPhoto activity.
		new PhotoFrameWidgetProvider().onReceive(Host.app(),
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.teltario.ephoto")));
		assertEquals(R.layout.asus_photoframe_widget_black, layout());
		PendingIntent tap = (PendingIntent) view().findViewById(R.id.my_viewflipper).getTag();
		assertEquals("com.teltario.ephoto.app.EPhoto", shadowOf(tap).getSavedIntent().getComponent().getClassName());
		store.setBackground(widgetId, 3);
		// An options change redraws too, now in the ribbon layout for background 3.
		receive(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
		assertEquals(R.layout.asus_photoframe_widget_ribbon, layout());

		// The show-button action saves its button-mode extra, so a value of 1 makes isShowButton
		// true.
		new PhotoFrameWidgetProvider().onReceive(Host.app(),
				new Intent("com.teltario.photoframe.widgets.SHOW_BUTTON_ACTION")
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("button-mode", 1));
		assertTrue(store.isShowButton(widgetId));
	}
}
