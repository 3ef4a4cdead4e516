package de.quanolin.android.picturecalendar;

/**
 * What the data-binding compiler generates for this program: the ids of the bindings' variables.
 */
public class BR {
	public static final int viewModel = 1;
}
