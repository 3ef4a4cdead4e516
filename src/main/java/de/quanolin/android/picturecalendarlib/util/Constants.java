/*
 * Holds the intent action strings for resizing, paging to the previous or next month, and showing
 * or hiding an overlay, plus an empty test-device list and an int table.
 */
package de.quanolin.android.picturecalendarlib.util;

public final class Constants {

	/**
	 * Each action starts with the app's package name, so it cannot clash with actions from other
	 * apps.
	 */
	public static final String INTENT_ACTION_RESIZE = "de.quanolin.android.picturecalendar.INTENT_ACTION_RESIZE";
	public static final String INTENT_ACTION_PREVIOUS_MONTH = "de.quanolin.android.picturecalendar.INTENT_ACTION_PREVIOUS_MONTH";
	public static final String INTENT_ACTION_NEXT_MONTH = "de.quanolin.android.picturecalendar.INTENT_ACTION_NEXT_MONTH";
	public static final String INTENT_ACTION_SHOW_OVERLAY = "de.quanolin.android.picturecalendar.INTENT_ACTION_SHOW_OVERLAY";
	public static final String INTENT_ACTION_HIDE_OVERLAY = "de.quanolin.android.picturecalendar.INTENT_ACTION_HIDE_OVERLAY";

	// ad test devices besides the emulator
	public static final String[] TEST_DEVICES = {};

	// the steps from one key part to the next
	public static final int[] someIndex = { 1, 2, 4, 3, 1, 1, 1, 1, 3, 4, 3, 4, 1, 4, 2, 4, 1, 3, 2, 4, 4, 2 };

	/**
	 * The private constructor means the class only carries constants and is never instantiated.
	 */
	private Constants() {
	}
}
