package de.quanolin.android.picturecalendar;

/**
 * The widget in its size 3.
 */
public class WidgetProviderSize3 extends WidgetProvider {
}
