package de.quanolin.android.picturecalendar;

/**
 * The widget in its size 2.
 */
public class WidgetProviderSize2 extends WidgetProvider {
}
