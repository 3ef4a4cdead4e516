package de.quanolin.android.picturecalendar;

public class WidgetProviderSize3 extends WidgetProvider {
}
