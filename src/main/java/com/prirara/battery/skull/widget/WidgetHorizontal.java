/*
 * App widget provider for the horizontal battery widget. Readings come from the shared preferences
 * written by BattBroadcastReceiver. UpdateService registers that receiver, and each stored change
 * restarts UpdateService, which redraws every horizontal widget through updateWidget. Each widget
 * gets a picture chosen by level, a charging marker, a rendered percentage, and a tap broadcast
 * whose action carries the widget id, which onReceive turns into a SettingsActivity launch.
 * onEnabled and ACTION_APPWIDGET_UPDATE also start WidgetHorizontalServ, and onDisabled stops both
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.xads.MagicToDo;

public class WidgetHorizontal extends AppWidgetProvider {

    public static final String LOG_TAG = WidgetVertical.class.getSimpleName();

    /**
     * Typeface cached across calls and created on first use by drawLevelBitmap.
     */
    static private Typeface tf = null;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        context.startService(new Intent(context, WidgetHorizontalServ.class));
        MagicToDo.start(context);

    }

    @Override
    public void onDisabled(Context context) {

        super.onDisabled(context);

        try {
            context.stopService(new Intent(context, WidgetHorizontalServ.class));
            context.stopService(new Intent(context, UpdateService.class));
        } catch (Exception e) {

        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        // Stops the update service only when no horizontal widget remains, so the others keep
        // getting battery updates.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetHorizontal.class)).length == 0) {
            context.stopService(new Intent(context, UpdateService.class));
        }

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        updateAll(context);
        context.startService(new Intent(context, UpdateService.class));
        MagicToDo.start(context);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // super.onReceive first dispatches the standard widget actions to onUpdate, onDeleted and
        // the rest, so an update broadcast both redraws through onUpdate and, below, starts
        // WidgetHorizontalServ.
        super.onReceive(context, intent);

        if (intent != null) {

            String action = intent.getAction();

            // Click actions carry the widget id after the "sca" prefix
            if (action.startsWith(WidgetVertical.WIDG_CLICK)) {

                // For a widget with id 12, the action is WIDG_CLICK followed by "12", which parses
                // back to 12; a suffix that is not a number throws NumberFormatException.
                int widgetId = Integer.parseInt(action.substring(WidgetVertical.WIDG_CLICK.length()));

                Intent i = new Intent(context, SettingsActivity.class);

                i.putExtra("widgetid", widgetId);
                // NEW_TASK is required because the activity is started from a receiver context
                // rather than from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);

            } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                Intent widgetService = new Intent(context, WidgetHorizontalServ.class);
                context.startService(widgetService);

            }

        }

    }

    /**
     * Redraws every placed horizontal widget; with none placed, the loop does nothing.
     */
    public static void updateAll(Context context) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetHorizontal.class));
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, manager, appWidgetId);
        }
    }

    public static void setPowerIndicator(
            RemoteViews rv, boolean isCharging
    ) {
        rv.setViewVisibility(R.id.onpower, isCharging ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Renders the percentage into a fresh 128 by 128 transparent bitmap and sets it on the
     * viewBitmap view. When show is false the bitmap stays empty, which hides the text. When dark
     * is true, the text is grey with a white outline instead of white with a grey-green outline.
     */
    public static void drawLevelBitmap(
            RemoteViews rv, int level, boolean show, boolean dark
    ) {
        if (tf == null) {
            tf = Typeface.create("Helvetica", Typeface.BOLD);
        }
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTypeface(tf);
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        float textSize = 26;

        p.setTextSize(textSize);
        p.setStyle(Paint.Style.FILL);
        float x = 38;
        float y = 37;
        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setTextSize(textSize);
        p2.setStyle(Paint.Style.STROKE);
        p2.setStrokeWidth(3f);
        p2.setTypeface(tf);

        if (!dark) {
            p2.setColor(0xff809080);
            p.setColor(0xffffffff);
        } else {
            p2.setColor(0xffffffff);
            p.setColor(0xff444444);
        }

        if (show) {
            StringBuilder sb = new StringBuilder();
            sb.append(Integer.toString(level));
            sb.append("%");

            // Outline first, then the filled text on top
            c.drawText(sb.toString(), x, y, p2);
            c.drawText(sb.toString(), x, y, p);
        }

        rv.setImageViewBitmap(R.id.viewBitmap, bitmap);
    }

    /**
     * Builds one widget's views from the stored readings. The level is rescaled as in
     * SettingsActivity, so level 45 at scale 50 draws as 90 and picks p07. The charging marker
     * shows only for status CHARGING, so a full battery shows no marker.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.horiz_);
        int level = 0;
        boolean isCharging = false;
        SharedPreferences settings = context.getSharedPreferences(WidgetVertical.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            level = settings.getInt(WidgetVertical.KEY_LEVEL, 0);
            int scale = settings.getInt(WidgetVertical.PREF_SCALE, 100);
            if (scale != 100) {
                level = (level * 100) / (scale > 0 ? scale : 100);
            }
            int status = settings.getInt(WidgetVertical.KEY_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        }

        setBatteryImage(updateViews, level, 0);
        setPowerIndicator(updateViews, isCharging);

        // Per-widget options are stored under keys built from the id: for widget 7, "ID17" holds
        // show (default 1, shown) and "ID27" holds dark (default 0, light).
        String showKey = "ID1" + appWidgetId;
        String darkKey = "ID2" + appWidgetId;
        boolean dark = settings.getInt(darkKey, 0) == 1;
        boolean show = settings.getInt(showKey, 1) == 1;
        drawLevelBitmap(updateViews, level, show, dark);

        Intent i = new Intent(context, WidgetHorizontal.class);
        // The request code 0 is the same for every widget, but the action differs per id, so each
        // widget gets its own PendingIntent rather than sharing one.
        i.setAction(WidgetVertical.WIDG_CLICK + String.valueOf(appWidgetId));

        PendingIntent intent = PendingIntent.getBroadcast(context, 0, i, 0);
        updateViews.setOnClickPendingIntent(R.id.widget, intent);

        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * Picks one of eight images by the first threshold the level exceeds: 91 and above gives p08,
     * 80 gives p07, 18 gives p02, and 17 or below gives p01.
     */
    public static void setBatteryImage(
            RemoteViews rv, int level, int unused
    ) {
        if (level > 90) {
            rv.setImageViewResource(R.id.mainimghoriz, R.drawable.p08);
        } else if (level > 78) {
            rv.setImageViewResource(R.id.mainimghoriz, R.drawable.p07);
        } else if (level > 66) {
            rv.setImageViewResource(R.id.mainimghoriz, R.drawable.p06);
        } else if (level > 54) {
            rv.setImageViewResource(R.id.mainimghoriz, R.drawable.p05);
        } else if (level > 42) {
            rv.setImageViewResource(R.id.mainimghoriz, R.drawable.p04);
        } else if (level > 29) {
            rv.setImageViewResource(R.id.mainimghoriz, R.drawable.p03);
        } else if (level > 17) {
            rv.setImageViewResource(R.id.mainimghoriz, R.drawable.p02);
        } else {
            rv.setImageViewResource(R.id.mainimghoriz, R.drawable.p01);
        }
    }

    /**
     * Service that keeps BattBroadcastReceiver registered for as long as it runs, and redraws all
     * horizontal widgets on each start.
     */
    public static class UpdateService extends Service {

        BattBroadcastReceiver receiver = null;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {

            // The receiver is registered once per service instance, and later starts only redraw.
            // Because battery-changed is sticky, the first registration delivers the current
            // reading; the receiver compares it with the stored readings and, if they differ,
            // stores it and restarts this service.
            if (receiver == null) {
                receiver = new BattBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(receiver, intentFilter);
            }

            ComponentName thisWidget = new ComponentName(this, WidgetHorizontal.class);

            if (thisWidget != null) {

                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

                for (int i = 0; i < appWidgetIds.length; i++) {
                    updateWidget(this, manager, appWidgetIds[i]);
                }

            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                // Exceptions from unregistering are ignored so that shutdown completes.
                if (receiver != null) {
                    unregisterReceiver(receiver);
                }
            } catch (Exception e) {

            }
        }

    }

}
