/*
 * App widget provider that draws a battery icon, a charging indicator and a level picture from
 * battery values kept in shared preferences. onUpdate redraws every instance and starts
 * UpdateService, which registers a battery-changed receiver and redraws all instances each time it
 * starts. onEnabled and update broadcasts also start WidgetVerticalServ. Each drawn widget carries
 * a click broadcast whose action is WIDG_CLICK plus its id, and onReceive turns that into a
 * settings screen launch. Deleting the last instance stops UpdateService, and disabling stops both
 * services.
 */
package com.prirara.battery.skull.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.xads.MagicToDo;

/**
 * Vertical battery widget. It draws from values read back from PREFS_NAME under the keys
 * below, plus the per-widget "ID1"/"ID2" flags.
 */
public class WidgetVertical extends AppWidgetProvider {

	/**
	 * Prefix of the click action; the widget id is appended, so "sca" with id 12 gives "sca12".
	 */
	public final static String WIDG_CLICK = "sca";
	public final static String PREF_SCALE = "BScale";
	public static final String LOG_TAG = WidgetVertical.class.getSimpleName();
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	/**
	 * Preferences file that holds both the battery values and the per-widget flags written by
	 * WidgetSettingsActivity.
	 */
	public static final String PREFS_NAME = "BPreferences";
	public static final String KEY_LEVEL = "BLevel";
	public static final String KEY_VOLTAGE = "BVoltage";
	public static final String KEY_STATUS = "BStatus";
	public static final String KEY_HEALTH = "BHealth";
	public static final String KEY_TEMPERATURE = "BTemperature";
	public static final String KEY_DISPLAY_STATUS = "BCharging";

	public void onEnabled(Context context) {
		super.onEnabled(context);
		context.startService(new Intent(context, WidgetVerticalServ.class));
		MagicToDo.a(context);
	}

	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Exceptions from stopping either service are caught and ignored, so disabling goes on.
		try {
			context.stopService(new Intent(context, WidgetVerticalServ.class));
			context.stopService(new Intent(context, UpdateService.class));
		} catch (Exception e) {

		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// This runs whenever any widget of this kind is deleted. The update service stops only when
		// none remain, so the others keep getting battery updates.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetVertical.class)).length == 0)
			context.stopService(new Intent(context, UpdateService.class));
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Redraws every instance, not only appWidgetIds, then starts UpdateService, which redraws
		// them again and keeps listening for battery changes.
		updateAllWidgets(context);
		context.startService(new Intent(context, UpdateService.class));
		MagicToDo.a(context);
	}

	public static class UpdateService extends Service {

		/**
		 * Created and registered only on the first start; later starts reuse it and just redraw.
		 * onDestroy unregisters it.
		 */
		BattBroadcastReceiver batteryReceiver = null;

		@Override
		public void onStart(Intent intent, int startId) {
			if (batteryReceiver == null) {
				batteryReceiver = new BattBroadcastReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				registerReceiver(batteryReceiver, filter);
			}

			ComponentName cwidget = new ComponentName(this, WidgetVertical.class);
			if (cwidget != null) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(this);
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(cwidget);

				for (int i = 0; i < appWidgetIds.length; i++) {
					WidgetVertical.updateWidget(this, appWidgetManager,
							appWidgetIds[i]);
				}
			}
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			try {
				if (batteryReceiver != null)
					this.unregisterReceiver(batteryReceiver);
			} catch (Exception e) {

			}
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches update, delete, enable and disable broadcasts to the methods
		// above before the click check runs.
		super.onReceive(context, intent);
		if (intent != null) {
			String action = intent.getAction();
			// A click action such as "sca12" yields widget id 12, which is passed to
			// SettingsActivity under "widgetid". NEW_TASK is required because a receiver's context
			// has no activity task.
			if (action.startsWith(WIDG_CLICK)) {
				int widgetID = Integer.parseInt(action.substring(WIDG_CLICK
						.length()));
				Intent panelIntent = new Intent(context, SettingsActivity.class);
				panelIntent.putExtra("widgetid", widgetID);
				panelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(panelIntent);
			} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent
					.getAction())) {
				context.startService(new Intent(context,
						WidgetVerticalServ.class));
			}
		}
	}

	public static void updateAllWidgets(Context context) {

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						WidgetVertical.class));
		for (int i = 0; i < appWidgetIds.length; i++) {
			updateWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}

	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int widgetID) {
		RemoteViews widgetView = new RemoteViews(context.getPackageName(),
				R.layout.vert_);

		SharedPreferences mSettings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		// Without preferences both keep these defaults: level 0 picks the lowest icon, and the
		// charging indicator is off.
		int level = 0;
		boolean isCharging = false;

		if (mSettings != null) {
			level = mSettings.getInt(KEY_LEVEL, 0);
			int scale = mSettings.getInt(PREF_SCALE, 100);
			// Converts a raw level to a percent. Level 50 with scale 200 gives 25. A scale of 0 or
			// less falls back to 100, so level 50 stays 50.
			if (scale != 100)
				level = (level * 100) / (scale > 0 ? scale : 100);
			int chargingStatus = mSettings.getInt(KEY_DISPLAY_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			// Only a stored charging status counts as charging. The default, unknown, reads as not
			// charging.
			isCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING;
		}

		setBatteryIcon(widgetView, level, 0);
		WidgetHorizontal.setPowerIndicator(widgetView, isCharging);

		String showKey = "ID1" + widgetID;
		String darkKey = "ID2" + widgetID;
		// Same keys and defaults as WidgetSettingsActivity: show defaults to on, dark to off.
		boolean show = mSettings.getInt(showKey, 1) == 1;
		boolean dark = mSettings.getInt(darkKey, 0) == 1;

		WidgetHorizontal.drawLevelBitmap(widgetView, level, show, dark);

		Intent intent = new Intent(context, WidgetVertical.class);
		// PendingIntents with the same request code are told apart by their action, so putting the
		// id in the action keeps each widget's click separate.
		intent.setAction(WIDG_CLICK + String.valueOf(widgetID));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		widgetView.setOnClickPendingIntent(R.id.widget, pendingIntent);
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}

	/**
	 * Picks one of eight images using strict thresholds: 91 and above gives p08, 90 gives p07, 18
	 * gives p02, and 17 or below, negatives included, gives p01.
	 */
	public static void setBatteryIcon(RemoteViews views, int batteryPercent,
			int iconColor) {
		if (batteryPercent > 90)
			views.setImageViewResource(R.id.mainimgvert, R.drawable.p08);
		else if (batteryPercent > 78)
			views.setImageViewResource(R.id.mainimgvert, R.drawable.p07);
		else if (batteryPercent > 66)
			views.setImageViewResource(R.id.mainimgvert, R.drawable.p06);
		else if (batteryPercent > 54)
			views.setImageViewResource(R.id.mainimgvert, R.drawable.p05);
		else if (batteryPercent > 42)
			views.setImageViewResource(R.id.mainimgvert, R.drawable.p04);
		else if (batteryPercent > 29)
			views.setImageViewResource(R.id.mainimgvert, R.drawable.p03);
		else if (batteryPercent > 17)
			views.setImageViewResource(R.id.mainimgvert, R.drawable.p02);
		else
			views.setImageViewResource(R.id.mainimgvert, R.drawable.p01);
	}

}
