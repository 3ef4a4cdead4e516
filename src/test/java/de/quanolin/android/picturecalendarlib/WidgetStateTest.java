package de.quanolin.android.picturecalendarlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetStateTest {

	@Test
	public void aStatePassedInABundleKeepsItsPicturesCaptionsAndWidget() {
		WidgetState state = new WidgetState();
		state.getMainPicturesPaths()[0] = "/pictures/january.jpg";
		state.getMainPicturesPaths()[11] = "folder_/pictures/winter";
		state.getMainPictureCaptions()[11] = "Snow";
		state.setIdWidget(1);

		// as ExportFragment hands it on
		Bundle args = new Bundle();
		args.putParcelable("mCurrentWidgetState", state);
		Parcel parcel = Parcel.obtain();
		args.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = parcel.readBundle(WidgetState.class.getClassLoader());
		parcel.recycle();
		WidgetState copy = (WidgetState) read.getParcelable("mCurrentWidgetState");

		assertArrayEquals(state.getMainPicturesPaths(), copy.getMainPicturesPaths());
		assertArrayEquals(state.getMainPictureCaptions(), copy.getMainPictureCaptions());
		assertEquals(1, copy.getIdWidget());
	}

	@Test
	public void jsonCaptionsAreUrlEncodedByMonthAndLeaveOutMissingOnes() throws Exception {
		WidgetState state = new WidgetState();
		String[] captions = new String[12];
		captions[0] = "Neujahr & Schnee";
		captions[4] = "";
		state.setMainPictureCaptions(captions);

		JSONObject json = state.getJSONCaptions();

		assertEquals("Neujahr+%26+Schnee", json.getString("CAPTION1"));
		assertEquals("", json.getString("CAPTION5"));
		assertFalse(json.has("CAPTION2"));
		assertEquals(2, json.length());
	}
}
