package de.quanolin.android.picturecalendar;

public class WidgetProviderSize2 extends WidgetProvider {
}
