package de.quanolin.android.picturecalendar;

/**
 * The widget in its size 4.
 */
public class WidgetProviderSize4 extends WidgetProvider {
}
