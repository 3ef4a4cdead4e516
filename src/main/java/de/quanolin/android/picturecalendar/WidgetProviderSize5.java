package de.quanolin.android.picturecalendar;

/**
 * The widget in its size 5.
 */
public class WidgetProviderSize5 extends WidgetProvider {
}
