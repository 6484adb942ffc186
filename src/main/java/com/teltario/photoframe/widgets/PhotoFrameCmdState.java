/*
 * Holds the widget id that the command controller stamps onto queued messages.
 */
package com.teltario.photoframe.widgets;

public class PhotoFrameCmdState {

	final PhotoFrameCmdController owner;

	public int position;

	public PhotoFrameCmdState(PhotoFrameCmdController controller) {
		this.owner = controller;
	}
}
