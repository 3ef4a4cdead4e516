package de.quanolin.android.picturecalendar;

public class WidgetProviderSize4 extends WidgetProvider {
}
