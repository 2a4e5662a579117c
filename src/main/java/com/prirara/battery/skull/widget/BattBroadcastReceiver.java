/*
 * Turns each battery-changed broadcast into stored readings in the shared preferences file that
 * the widgets and SettingsActivity read, then asks both widget update services to redraw. It
 * compares the new level, status, temperature, voltage and health with the stored ones and writes
 * nothing when all five match, so repeated identical broadcasts cause no redraw. Any exception,
 * including one from an intent without an action, is logged and dropped.
 */
package com.prirara.battery.skull.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

public class BattBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                SharedPreferences settings = context.getSharedPreferences(WidgetVertical.PREFS_NAME, Context.MODE_PRIVATE);
                if (settings != null) {
                    // On first run the stored level default of -1 differs from any level the
                    // intent can yield, including its fallback 0, so the first broadcast is always
                    // stored.
                    int oldlevel = settings.getInt(WidgetVertical.KEY_LEVEL, -1);
                    int oldstatus = settings.getInt(WidgetVertical.KEY_STATUS, -1);
                    int oldtemp = settings.getInt(WidgetVertical.KEY_TEMPERATURE, -1);
                    int oldvoltage = settings.getInt(WidgetVertical.KEY_VOLTAGE, 0);
                    int oldhealth = settings.getInt(WidgetVertical.KEY_HEALTH, 0);
                    int newlevel = intent.getIntExtra("level", 0);
                    int newstatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                    int newtemp = intent.getIntExtra("temperature", -1);
                    int newvoltage = intent.getIntExtra("voltage", 0);
                    int newhealth = intent.getIntExtra("health", 0);

                    // Store and redraw only when something has changed
                    if (oldlevel != newlevel || oldstatus != newstatus || oldtemp != newtemp || oldvoltage != newvoltage || oldhealth != newhealth) {
                        SharedPreferences.Editor ed = settings.edit();
                        ed.putInt(WidgetVertical.KEY_LEVEL, newlevel);
                        ed.putInt(WidgetVertical.KEY_STATUS, newstatus);
                        // Scale is saved so readers can normalize the level, but it is not part of
                        // the change test, so a change in scale alone is never written.
                        ed.putInt(WidgetVertical.PREF_SCALE, intent.getIntExtra("scale", 100));
                        ed.putInt(WidgetVertical.KEY_TEMPERATURE, newtemp);
                        ed.putInt(WidgetVertical.KEY_VOLTAGE, newvoltage);
                        ed.putInt(WidgetVertical.KEY_HEALTH, newhealth);
                        ed.putInt(WidgetVertical.KEY_DISPLAY_STATUS, newstatus);
                        // commit finishes the write before the update services are started below,
                        // so their redraw sees the new values.
                        ed.commit();

                        context.startService(new Intent(context, WidgetVertical.UpdateService.class));
                        context.startService(new Intent(context, WidgetHorizontal.UpdateService.class));
                    }

                }
            }
        } catch (Exception e) {
            Log.e(WidgetVertical.LOG_TAG, "", e);
        }
    }
}
