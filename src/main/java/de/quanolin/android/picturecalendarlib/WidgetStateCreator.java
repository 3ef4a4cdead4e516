/*
 * Parcelable creator for WidgetState that rebuilds each one through WidgetState's Parcel
 * constructor; new arrays hold nulls.
 */
package de.quanolin.android.picturecalendarlib;

import android.os.Parcel;
import android.os.Parcelable;

public class WidgetStateCreator implements Parcelable.Creator<WidgetState> {

  @Override
  public WidgetState createFromParcel(Parcel source) {
	return new WidgetState(source);
  }

  @Override
  public WidgetState[] newArray(int size) {
	return new WidgetState[size];
  }
}
