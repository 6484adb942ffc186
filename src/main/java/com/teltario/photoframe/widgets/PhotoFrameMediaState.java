/*
 * Holds the widget id that the media controller stamps onto queued messages.
 */
package com.teltario.photoframe.widgets;

public class PhotoFrameMediaState {

	final PhotoFrameMediaController owner;

	public int position;

	public PhotoFrameMediaState(PhotoFrameMediaController controller) {

		this.owner = controller;
	}
}
