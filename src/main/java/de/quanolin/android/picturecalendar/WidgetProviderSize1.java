package de.quanolin.android.picturecalendar;

public class WidgetProviderSize1 extends WidgetProvider {
}
