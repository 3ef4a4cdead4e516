package de.quanolin.android.picturecalendar;

/**
 * The widget in its size 1.
 */
public class WidgetProviderSize1 extends WidgetProvider {
}
