package de.quanolin.android.picturecalendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.quanolin.android.picturecalendar.dbo.PicCalContentProvider;
import de.quanolin.android.picturecalendarlib.R;
import de.quanolin.android.picturecalendarlib.UpdateWidgetServiceTemplate;
import de.quanolin.android.picturecalendarlib.WidgetState;
import de.quanolin.android.picturecalendarlib.util.Constants;

public class UpdateWidgetService extends UpdateWidgetServiceTemplate {

	static final Class<?>[] PROVIDERS = { WidgetProvider.class, WidgetProviderSize1.class, WidgetProviderSize2.class,
			WidgetProviderSize3.class, WidgetProviderSize4.class, WidgetProviderSize5.class };

	@Override
	public WidgetState loadConfig(ContentResolver contentResolver, int desiredIdConfig) {
		return new PicCalContentProvider().loadConfig(contentResolver, desiredIdConfig);
	}

	@Override
	protected void setConfigEvent(Context context, RemoteViews views, int appWidgetId) {
		views.setOnClickPendingIntent(R.id.ivOverlayPreviousMonth, getActionIntent(context, Constants.INTENT_ACTION_PREVIOUS_MONTH, appWidgetId));
		views.setOnClickPendingIntent(R.id.ivOverlayNextMonth, getActionIntent(context, Constants.INTENT_ACTION_NEXT_MONTH, appWidgetId));
		views.setOnClickPendingIntent(R.id.ivOverlayCurrentDate,
				getActionIntent(context, "de.quanolin.android.picturecalendar.INTENT_ACTION_CURRENT_DATE", appWidgetId));
		views.setOnClickPendingIntent(R.id.lyt_frameAndPic, getActionIntent(context, Constants.INTENT_ACTION_SHOW_OVERLAY, appWidgetId));
		views.setOnClickPendingIntent(R.id.lyt_widgetOverlay, getActionIntent(context, Constants.INTENT_ACTION_HIDE_OVERLAY, appWidgetId));
		Intent configIntent = new Intent(context, AppWidgetConfigure_.class);
		configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		views.setOnClickPendingIntent(R.id.ivOverlaySettings,
				PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private static PendingIntent getActionIntent(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected int[] getAppWidgetIDs(AppWidgetManager appWidgetManager) {
		int[] allAppIds = new int[0];
		for (Class<?> provider : PROVIDERS) {
			int[] appIds = getAppIdsOfSingleProvider(getApplicationContext(), appWidgetManager, provider);
			int[] joined = new int[allAppIds.length + appIds.length];
			System.arraycopy(allAppIds, 0, joined, 0, allAppIds.length);
			System.arraycopy(appIds, 0, joined, allAppIds.length, appIds.length);
			allAppIds = joined;
		}
		return allAppIds;
	}
}
