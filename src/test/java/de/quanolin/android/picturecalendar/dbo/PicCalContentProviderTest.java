/*
 * Registers PicCalContentProvider under its authority and saves one WidgetState for widget 1
 * twice, through separate provider instances. It checks that loading returns the second save's
 * paths and captions and that the months table then holds 12 rows. Widget 2, never saved, must
 * load the paths of a new WidgetState.
 */
package de.quanolin.android.picturecalendar.dbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.quanolin.android.picturecalendarlib.WidgetState;

@RunWith(RobolectricTestRunner.class)
public class PicCalContentProviderTest {

	@Test
	public void aSavedConfigurationLoadsBackAndASecondSaveReplacesIt() {
		Robolectric.setupContentProvider(PicCalContentProvider.class, PicCalContentProvider.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		WidgetState state = new WidgetState();
		state.getMainPicturesPaths()[0] = "/pictures/january.jpg";
		state.getMainPicturesPaths()[5] = "folder_/pictures/summer";
		state.getMainPicturesPaths()[6] = null;
		state.getMainPictureCaptions()[5] = "Sommer";

		// as the activity saves and the month grid loads, each with its own instance
		new PicCalContentProvider().saveConfig(resolver, 1, state);
		// Changed between the saves, so a load that matches it shows the second save took effect.
		state.getMainPictureCaptions()[0] = "Januar";
		new PicCalContentProvider().saveConfig(resolver, 1, state);
		WidgetState loaded = new PicCalContentProvider().loadConfig(resolver, 1);

		assertArrayEquals(state.getMainPicturesPaths(), loaded.getMainPicturesPaths());
		assertArrayEquals(state.getMainPictureCaptions(), loaded.getMainPictureCaptions());
		Cursor rows = resolver.query(MonthsContract.MONTHS_URI, null, null, null, null);
		// Twelve rows after two saves of the same widget shows the second save replaced the first
		// one's rows instead of adding to them.
		assertEquals(12, rows.getCount());
		rows.close();
		assertArrayEquals(new WidgetState().getMainPicturesPaths(), new PicCalContentProvider().loadConfig(resolver, 2).getMainPicturesPaths());
	}
}
