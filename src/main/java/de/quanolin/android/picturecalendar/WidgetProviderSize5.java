package de.quanolin.android.picturecalendar;

public class WidgetProviderSize5 extends WidgetProvider {
}
