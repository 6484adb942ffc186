/*
 * Parcelable creator that rebuilds a VFile through its Parcel constructor and allocates typed
 * VFile arrays.
 */
package com.teltario.photoframe.picker;

import android.os.Parcel;
import android.os.Parcelable;

class VFileCreator implements Parcelable.Creator<VFile> {
    public VFile createFromParcel(Parcel in) {
      return new VFile(in);
    }

    public VFile[] newArray(int size) {
      return new VFile[size];
    }
  }
