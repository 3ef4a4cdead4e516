/*
 * Checks how WidgetState turns its twelve month captions into JSON. Each key is CAPTION plus the
 * month index plus one, each value is form-URL-encoded, and null captions are left out.
 */
package de.quanolin.android.picturecalendarlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetStateTest {

	@Test
	public void jsonCaptionsAreUrlEncodedByMonthAndLeaveOutMissingOnes() throws Exception {
		WidgetState state = new WidgetState();
		String[] captions = new String[12];
		captions[0] = "Neujahr & Schnee";
		// An empty caption is kept as an empty value, unlike a null one.
		captions[4] = "";
		state.setMainPictureCaptions(captions);

		JSONObject json = state.getJSONCaptions();

		// Form encoding turns the spaces into + and & into %26.
		assertEquals("Neujahr+%26+Schnee", json.getString("CAPTION1"));
		assertEquals("", json.getString("CAPTION5"));
		assertFalse(json.has("CAPTION2"));
		// Only the two non-null captions out of twelve are present.
		assertEquals(2, json.length());
	}
}
