/*
 * Stores a picture design with corner radius 10 and every corner switch off, then adds
 * FragmentCalendarLayout to a bare FragmentActivity. Clicking the top-left switch must round only
 * the preview's top-left corner, from 0 to 10.
 */
package de.quanolin.android.picturecalendar.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.makeramen.roundedimageview.Corner;
import com.makeramen.roundedimageview.RoundedImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import de.quanolin.android.picturecalendar.R;

@RunWith(RobolectricTestRunner.class)
public class FragmentCalendarLayoutTest {

	@Test
	public void aCornerSwitchRoundsOnlyItsCornerOfThePreview() {
		// commit writes synchronously, so the design is in place before the fragment below is
		// created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefCalendarPictureDesign", "{oval: false, roundedCorner: 10, frameWidth: 0, roundedCornerTopLeft: false,"
						+ " roundedCornerTopRight: false, roundedCornerBottomLeft: false, roundedCornerBottomRight: false}")
				.commit();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentCalendarLayout()).commitNow();
		// Advancing the main looper 100 ms lets work the fragment posted run before the preview is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View screen = activity.findViewById(android.R.id.content);
		RoundedImageView preview = (RoundedImageView) screen.findViewById(R.id.ivDesignPreview);
		assertEquals(0f, preview.getCornerRadius(Corner.TOP_LEFT), 0f);

		// The switch is found by its tag; the 10 expected next is the roundedCorner in the stored
		// design.
		screen.findViewWithTag("swRoundedCornerTopLeft").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals(10f, preview.getCornerRadius(Corner.TOP_LEFT), 0f);
		assertEquals(0f, preview.getCornerRadius(Corner.TOP_RIGHT), 0f);
	}
}
