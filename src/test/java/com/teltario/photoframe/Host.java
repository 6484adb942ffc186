package com.teltario.photoframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import com.teltario.photoframe.widgets.PhotoFrameCmdController;
import com.teltario.photoframe.widgets.PhotoFrameMediaController;
import com.teltario.photoframe.widgets.PhotoFrameWidgetProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** What the tests share: the launcher's placing of a widget, photo files, waiting, and a clean slate. */
public final class Host {

	/**
	 * Created once per JVM and kept across tests.
	 */
	private static File external;

	/**
	 * One external storage for the whole run, as a device has one: ImageProvider reads its folder
	 * once per process. Each test starts with it empty.
	 */
	public static void emptyExternalStorage() throws IOException {
		if (external == null)
			external = Files.createTempDirectory("external").toFile();
		// Set on every call, so each test points at the same folder.
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		try (Stream<Path> files = Files.walk(external.toPath())) {
			// Reverse order deletes children before their directories. The root itself stays.
			files.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(external.toPath()))
					.forEach(path -> path.toFile().delete());
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static int placeWidget() {
		return shadowOf(AppWidgetManager.getInstance(app())).createWidget(PhotoFrameWidgetProvider.class,
				R.layout.asus_photoframe_widget_polaroid);
	}

	/** Runs the main looper until the condition holds, giving background threads time to post. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 300 tries at 10 ms each, at least 3 s. The condition is checked again after the loop, so
		// a last-moment true still passes.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Writes a JPEG of one colour with the given EXIF orientation (1 is upright). */
	public static File jpeg(File dir, String name, int width, int height, int orientation) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		// The orientation is added after the JPEG is written, because Bitmap.compress writes no
		// orientation tag.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/** Drops the singletons a test built, as a new process would. */
	public static void reset() {
		// Each controller is destroyed while it can still be reached, before its field is cleared.
		PhotoFrameMediaController store = ReflectionHelpers.getStaticField(PhotoFrameWidgetProvider.class, "widgetStore");
		if (store != null)
			store.destroy();
		PhotoFrameMediaController media = ReflectionHelpers.getStaticField(PhotoFrameMediaController.class, "instance");
		if (media != null)
			media.destroy();
		PhotoFrameCmdController cmd = ReflectionHelpers.getStaticField(PhotoFrameCmdController.class, "instance");
		if (cmd != null)
			cmd.destroy();
		// These fields are cleared so the next test finds none of this test's provider state.
		ReflectionHelpers.setStaticField(PhotoFrameWidgetProvider.class, "widgetStore", null);
		ReflectionHelpers.setStaticField(PhotoFrameWidgetProvider.class, "instance", null);
		ReflectionHelpers.setStaticField(PhotoFrameWidgetProvider.class, "screenReceiver", null);
	}
}
