package com.teltario.photoframe.picker;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * The file behind one picker entry; it travels in a Parcel as its path.
 */
public class VFile extends File implements Parcelable {

	/**
	 * Android requires a public static CREATOR field on every Parcelable.
	 */
	public static final Parcelable.Creator<VFile> CREATOR = new VFileCreator();

	public VFile(String path) {
		super(path);
	}

	VFile(Parcel in) {
		// Reads the one string that writeToParcel writes, so the two must stay in step.
		super(in.readString());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getPath());
	}
}
