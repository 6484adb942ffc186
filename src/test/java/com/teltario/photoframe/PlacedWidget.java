package com.teltario.photoframe;

import com.teltario.photoframe.picker.PhotoFrameDbHelper;
import com.teltario.photoframe.widgets.PhotoFrameWidgetProvider;

import org.junit.After;
import org.junit.Before;

import stubs.HostProvider;

/** Each test starts with an empty media store and one widget placed by the launcher. */
public abstract class PlacedWidget {

	protected int widgetId;
	protected PhotoFrameDbHelper store;

	@Before
	public void place() throws Exception {
		// Storage and the media store are emptied before placing, so placement starts from an
		// empty slate.
		Host.emptyExternalStorage();
		HostProvider.mediaStore();
		widgetId = Host.placeWidget();
		// Taken after placing, so it is the store of this test's widget.
		store = PhotoFrameWidgetProvider.getWidgetStore(Host.app()).getPhotoStore();
	}

	@After
	public void tearDown() {
		Host.reset();
	}
}
