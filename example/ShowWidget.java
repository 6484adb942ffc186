/*
 * Runs as one Robolectric test that plays each host role in turn on the main looper. It scans
 * image files into the media store, places a widget, and walks the configure chain. Robolectric
 * never starts a requested activity itself, so start launches each activity the previous one asked
 * for, and handBack carries its result back. It then fills the widget from its photo service's
 * factory and draws it to a file. The idle helper mixes short real sleeps with main-looper runs so
 * loaders and threads started along the way can post their results. Progress is printed to
 * standard output.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.teltario.photoframe.R;
import com.teltario.photoframe.dialog.ChoosePhotoDialog;
import com.teltario.photoframe.dialog.FrameConfigureDialog;
import com.teltario.photoframe.picker.AlbumPicker;
import com.teltario.photoframe.widgets.PhotoFrameWidgetProvider;
import com.teltario.photoframe.widgets.PhotoFrameWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubs.HostProvider;

/**
 * The start: does the host's part for one widget and prints what it shows.
 * mvn -q test -Dtest=ShowWidget -Dphotos=FOLDER [-Dframe=0..3] [-Dsource=ALBUM|all]
 * Scans FOLDER into the media store stand-in, places a widget as a launcher would, answers its
 * configure dialogs with the frame and the source (an album name, default the folder's, or "all"),
 * then drives the widget's photo service and writes the widget as drawn to widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowWidget {

	@Test
	public void show() throws Exception {
		// With no photos property the path is empty, and getAbsoluteFile turns that into the
		// working directory; a path that is not a directory makes listFiles return null, and the
		// run stops with an exception at the sort.
		File folder = new File(System.getProperty("photos", "")).getAbsoluteFile();
		// A value that is not a number throws NumberFormatException here; the number is used as a
		// position in the frame grid.
		int frame = Integer.parseInt(System.getProperty("frame", "0"));
		// Defaults to the folder's own name, so the album built from that folder is picked; the
		// value all takes the last item of the source menu instead of the album picker.
		String source = System.getProperty("source", folder.getName());
		Application app = RuntimeEnvironment.getApplication();

		// The media scanner's part.
		HostProvider.mediaStore();
		File[] files = folder.listFiles();
		// Sorting by path gives the same scan order, and so the same row order in the store, on
		// every run.
		Arrays.sort(files);
		int scanned = 0;
		for (File file : files)
			if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png)")) {
				HostProvider.scan(app.getContentResolver(), file);
				scanned++;
			}
		System.out.println("media store: " + scanned + " photos in " + folder);

		// The launcher's part: place the widget (APPWIDGET_UPDATE), then start its configure activity.
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// The configure intent, the service's data URI and both view lookups below are all keyed
		// by this id.
		int widgetId = shadowOf(manager).createWidget(PhotoFrameWidgetProvider.class,
				R.layout.asus_photoframe_widget_polaroid);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		ActivityController<FrameConfigureDialog> frames = Robolectric
				.buildActivity(FrameConfigureDialog.class, configure).setup();
		// The frame grid lives in the latest dialog shown during setup.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		idle();
		// The grid needs a looper pass after setup so its views exist before the tile is clicked.
		click((GridView) dialog.findViewById(R.id.frame_selecton_list), frame);
		// With nothing scanned, the positive button is never pressed, so no source is chosen and
		// no result is read; the widget is still drawn below.
		if (scanned == 0) {
			System.out.println("configure: no photo to choose, the dialog stays open over the placed widget");
		} else {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Picks up the intent the frame activity passed to startActivityForResult, which must
			// open the photo chooser.
			Activity choose = start(frames.get(), ChoosePhotoDialog.class);
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			if (source.equals("all")) {
				// Taking the last item by count reaches the entry for every photo, whatever items
				// come before it.
				shadowOf(menu).clickOnItem(menu.getListView().getCount() - 1);
				idle();
			} else {
				shadowOf(menu).clickOnItem(0);
				idle();
				Activity picker = start(choose, AlbumPicker.class);
				GridView albums = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.photo_selecton_list);
				// The album list is filled by a background loader, so this waits up to 200 rounds
				// of idle, about four seconds of sleep, until the adapter has rows.
				for (int i = 0; i < 200 && albums.getAdapter().getCount() == 0; i++)
					idle();
				// find throws if no title starts with the source name followed by a space and a
				// parenthesis.
				click(albums, find(albums, source));
				// Results go back innermost first, picker to chooser here and chooser to frame
				// activity below, the reverse of the order the requests were made.
				handBack(choose, picker);
			}
			handBack(frames.get(), choose);
			System.out.println("configure result: "
					+ (shadowOf(frames.get()).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));
			// The store's refresh runs on its own thread, half a second per widget.
			Thread.sleep(1500);
			idle();
		}

		// The widget as the launcher shows it, its flipper filled from the widget's photo service.
		View widget = shadowOf(manager).getViewFor(widgetId);
		// The widget id becomes the scheme-specific part, e.g. content:5 for widget 5, so the
		// factory knows which widget's photos to serve.
		Intent serviceIntent = new Intent(app, PhotoFrameWidgetService.class)
				.setData(Uri.fromParts("content", String.valueOf(widgetId), null));
		final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(PhotoFrameWidgetService.class)
				.onGetViewFactory(serviceIntent);
		// Called in the order a host's remote adapter uses: create, then load the data, before any
		// count or item is asked for.
		factory.onCreate();
		factory.onDataSetChanged();
		factory.getLoadingView();
		idle();
		// Fetched again after the load so that any update made to the widget during it is seen.
		widget = shadowOf(manager).getViewFor(widgetId);
		// The frame tag holds a layout resource id, printed by its entry name.
		System.out.println("frame layout: " + app.getResources().getResourceEntryName(
				(Integer) widget.getTag(com.android.internal.R.id.widget_frame)));
		System.out.println("photos: " + factory.getCount());
		final View[] items = new View[factory.getCount()];
		File cache = new File(Environment.getExternalStorageDirectory(), ".PhotoWidget");
		for (int i = 0; i < items.length; i++) {
			items[i] = factory.getViewAt(i).apply(app, (ViewGroup) widget);
			// The applied item view keeps its image URI in the field mUri; the URI's last segment
			// names the photo's cached copy under .PhotoWidget.
			Uri uri = ReflectionHelpers.getField(items[i], "mUri");
			File cached = new File(cache, uri.getLastPathSegment());
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// Only the dimensions are read, without decoding pixels, to report the cached image's
			// size.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(cached.getPath(), bounds);
			System.out.println("  " + uri + "\n    cached " + cached + " (" + bounds.outWidth + "x" + bounds.outHeight + ")");
		}
		System.out.println("no photos shown: "
				+ (widget.findViewById(R.id.photo_canvas_empty).getVisibility() == View.VISIBLE));

		AdapterViewFlipper flipper = widget.findViewById(R.id.my_viewflipper);
		// The applied item views are served straight from a plain adapter, so drawing needs no
		// remote adapter binding.
		flipper.setAdapter(new BaseAdapter() {
			public int getCount() { return items.length; }
			public Object getItem(int position) { return items[position]; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) { return items[position]; }
		});
		flipper.setDisplayedChild(0);
		// Exact 720 by 540 specs match the bitmap below, so the layout fills the picture.
		widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 720, 540);
		// One second of looper time lets the flipper and layout work that was posted run before
		// the draw.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Bitmap picture = Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888);
		widget.draw(new Canvas(picture));
		File png = new File("widget.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("drawn: " + png);
	}

	/**
	 * The short real sleep lets background threads post before idle runs what is queued; a single
	 * call can miss slower work, which is why callers loop.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The item view is built fresh from the adapter, so any listener set in getView is present;
	 * without one, the click goes through the grid's item click listener with the position as the
	 * id.
	 */
	private static void click(GridView grid, int position) {
		View item = grid.getAdapter().getView(position, null, grid);
		if (item.hasOnClickListeners())
			item.performClick();
		else
			grid.performItemClick(item, position, position);
	}

	/**
	 * Titles carry a count suffix, so Trip matches Trip (3) but not Trips (2).
	 */
	private static int find(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.title);
			if (title.getText().toString().startsWith(name + " ("))
				return i;
		}
		throw new IllegalArgumentException("no album " + name);
	}

	/** Starts the activity that the caller asked for, as Android does for startActivityForResult. */
	private static <T extends Activity> T start(Activity caller, Class<T> type) {
		// peek leaves the request queued, so handBack can later take it with getNext.
		Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished activity's result back to the activity that started it. */
	private static void handBack(Activity caller, Activity finished) throws InterruptedException {
		// Waits up to 200 idles for the finished activity to call finish and set its result.
		for (int i = 0; i < 200 && !finished.isFinishing(); i++)
			idle();
		// getNext removes the request, so each request is answered only once.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}
}
