package de.quanolin.android.picturecalendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.quanolin.android.picturecalendarlib.util.Constants;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("de.quanolin.android.picturecalendar.ACTION_RESTART_SERVICE".equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			onUpdate(context, appWidgetManager, UpdateWidgetService.getAppIdsOfSingleProvider(context, appWidgetManager, getClass()));
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			startService(context, null, appWidgetId);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		startService(context, Constants.INTENT_ACTION_RESIZE, appWidgetId);
	}

	private static void startService(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}
}
