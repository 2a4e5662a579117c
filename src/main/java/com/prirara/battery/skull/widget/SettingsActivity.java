/*
 * Activity opened from a horizontal widget tap that shows the battery readings saved by
 * BattBroadcastReceiver and offers shortcut buttons to system settings screens. A receiver
 * registered in onCreate redraws the readings through refreshInfo on each battery-changed
 * broadcast. A button tap either opens a settings screen, toggles Wi-Fi, or opens
 * WidgetSettingsActivity for the widget whose id arrived in the "widgetid" extra, and each handled
 * tap finishes the activity.
 */
package com.prirara.battery.skull.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.xads.MagicToDo;
import com.xads.AdManager;

import java.lang.reflect.Method;
import java.util.Random;

public class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Id of the widget that opened this screen, taken from the "widgetid" extra with 0 as fallback
     * and forwarded to WidgetSettingsActivity.
     */
    private int widgetId;

    private ImageButton wifiButton, gpsButton, screenButton, bluetoothButton, batteryButton;
    private ImageButton lastButton;

    private Bundle extras;

    /**
     * Maps a BatteryManager health code to a word; codes other than the four listed, such as cold
     * or unspecified failure, give "unknown!".
     */
    private String describeHealth(int health) {

        StringBuilder sb = new StringBuilder();

        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                sb.append("good");
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                sb.append("overheating");
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                sb.append("dead");
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                sb.append("voltage too high");
                break;
            default:
                sb.append("unknown!");
                break;
        }
        return sb.toString();
    }

    /**
     * Maps a status code to a word; unknown codes, including the 0 that refreshInfo passes when
     * nothing is stored, give "?".
     */
    private String describeStatus(int stat) {

        return stat == BatteryManager.BATTERY_STATUS_FULL ? "full" : (stat == BatteryManager.BATTERY_STATUS_CHARGING ? "charging" : (stat == BatteryManager.BATTERY_STATUS_NOT_CHARGING ? "not charging" : (stat == BatteryManager.BATTERY_STATUS_DISCHARGING ? "discharging" : "?")));
    }

    private void closePanel() {

    }

    /**
     * Rebuilds every reading text view from the shared preferences; it needs setContentView to
     * have run, since it looks the views up by id.
     */
    private void refreshInfo() {

        SharedPreferences settings = getSharedPreferences(WidgetVertical.PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {

            int level = settings.getInt(WidgetVertical.KEY_LEVEL, 0);
            int scale = settings.getInt(WidgetVertical.PREF_SCALE, 100);

            // Level is rescaled to a percentage when the broadcast's scale was not 100: level 45
            // with scale 50 gives 90. A zero or negative scale falls back to 100, leaving the
            // level as stored.
            if (scale != 100) {

                level = (level * 100) / (scale > 0 ? scale : 100);
            }

            int status = settings.getInt(WidgetVertical.KEY_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            int temperature = settings.getInt(WidgetVertical.KEY_TEMPERATURE, 0);
            // Stored in tenths of a degree Celsius
            float ctemperature = temperature / 10f;

            int voltage = settings.getInt(WidgetVertical.KEY_VOLTAGE, 0);
            int health = settings.getInt(WidgetVertical.KEY_HEALTH, 0);

            TextView levelText = findViewById(R.id.textViewLevel);
            StringBuilder sb = new StringBuilder();
            sb.append(Integer.toString(level));
            sb.append("%");
            levelText.setText(sb.toString());

            String temperatureText;
            temperatureText = String.format("%.1f \u00B0C", ctemperature);
            // Fahrenheit is computed from Celsius as C*9/5+32: a stored 305 is 30.5 °C and 86.9
            // °F.
            String fahrenheitText = String.format(" / %.1f \u00B0F", (((ctemperature * 9) / 5) + 32));
            ((TextView) findViewById(R.id.textViewTemp)).setText(temperatureText + fahrenheitText);

            ((TextView) findViewById(R.id.textViewHealth)).setText(describeHealth(health));
            ((TextView) findViewById(R.id.textViewStatus)).setText(describeStatus(settings.getInt(WidgetVertical.KEY_DISPLAY_STATUS, 0)));
            // 4123 millivolts prints as "4.123 V"; with nothing stored, the 0 default prints
            // "0.000 V".
            String voltageText;
            // Stored in millivolts
            voltageText = String.format("%.3f V", voltage / 1000f);
            ((TextView) findViewById(R.id.textViewVoltage)).setText(voltageText);

        }
    }

    BroadcastReceiver receiver = null;

    @Override
    protected void onDestroy() {

        MagicToDo.destroy();
        unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Blur behind the window is requested only on versions before Honeycomb, and only when no
        // live wallpaper is set.
        if (!isLiveWallpaperSet(this) && WidgetVertical.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        // Sleeps 300 ms on the main thread before reading, while the other battery receiver stores
        // values from the same broadcast; the refresh then shows whatever the preferences hold at
        // that moment.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                refreshInfo();
            }
        };

        // Battery-changed is a sticky broadcast, so registering delivers the current one at once
        // and triggers a first refresh.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, intentFilter);

        Intent intent = getIntent();
        extras = intent.getExtras();
        widgetId = intent.getIntExtra("widgetid", 0);

        extras.getInt("widgetid", 0);

        // The layout must be set before refreshInfo and the findViewById calls below.
        setContentView(R.layout.battestngs);

        refreshInfo();

        // The MagicToDo and AdManager calls follow the same order as in Main, with a setMode call
        // added here.
        MagicToDo.init(this);
        MagicToDo.start(this);
        AdManager.start2(this);
        MagicToDo.register(this, "YOUR_APP_ID_SETTINGS", false, "3");
        MagicToDo.setMode(this, 4);

        wifiButton = findViewById(R.id.btnWifi);
        wifiButton.setOnClickListener(this);
        screenButton = findViewById(R.id.btnScreen);
        screenButton.setOnClickListener(this);
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        boolean on = wifi.isWifiEnabled();
        // The Wi-Fi icon shows the state at opening; it is not updated again, since a tap finishes
        // the activity.
        wifiButton.setImageResource(on ? R.drawable.wifion : R.drawable.wifioff);

        gpsButton = findViewById(R.id.btnGPS);
        gpsButton.setOnClickListener(this);
        bluetoothButton = findViewById(R.id.btnBluetooth);
        bluetoothButton.setOnClickListener(this);

        lastButton = findViewById(R.id.btnLast);
        lastButton.setOnClickListener(this);

        // batteryButton is wired only above Cupcake; otherwise it stays null and never matches a
        // clicked view in onClick.
        if (WidgetVertical.SDK_VERSION > Build.VERSION_CODES.CUPCAKE) {
            batteryButton = findViewById(R.id.btnBattery);
            batteryButton.setOnClickListener(this);
        }

        // The GPS and Bluetooth reads share one guard: if either throws, for example when getInt
        // raises SettingNotFoundException because the Bluetooth setting is absent, any icons not
        // yet set keep their layout images.
        try {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            on = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            gpsButton.setImageResource(on ? R.drawable.gpson : R.drawable.gpsoff);

            int mode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.BLUETOOTH_ON);
            bluetoothButton.setImageResource(mode == 1 ? R.drawable.blueon : R.drawable.blueoff);
        } catch (Exception e) {

        }

        // nextInt(100) yields 0 to 99, so the banner shows on 20 of 100 values, about one opening
        // in five.
        if (new Random().nextInt(100) < 20) {
            AdManager.showBanner(this);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onClick(View click) {

        Intent intent = null;
        Random r = new Random();

        // Every branch ends with finish; an exception from any step, such as no activity handling
        // a settings action, is swallowed and leaves this screen open.
        try {

            if (click == screenButton) {

                intent = new Intent("com.android.settings.DISPLAY_SETTINGS");

                closePanel();

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                finish();

            } else if (click == wifiButton) {

                if (r.nextInt(10) < 8) {
                        closePanel();
                }

                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                boolean on = wifi.isWifiEnabled();
                // Sets Wi-Fi to the opposite of its current state and names the direction in the
                // toast: when Wi-Fi is enabled, the toast says "Disabling Wifi".
                wifi.setWifiEnabled(!on);

                Toast.makeText(this, on ? "Disabling Wifi" : "Enabling Wifi", Toast.LENGTH_SHORT).show();
                finish();

            } else if (click == gpsButton) {

                if (r.nextInt(10) < 8) {
                        closePanel();
                }

                intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (click == bluetoothButton) {

                if (r.nextInt(10) < 8) {
                        closePanel();
                }

                intent = new Intent("android.settings.WIRELESS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (click == batteryButton) {

                closePanel();

                // Unlike the other settings intents, this one is started without NEW_TASK or a
                // category, from this activity's own task.
                intent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
                startActivity(intent);
                finish();

            } else if (click == lastButton) {

                // Hands the opening widget's id to WidgetSettingsActivity under the standard
                // app-widget id extra.
                intent = new Intent(this, WidgetSettingsActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                startActivity(intent);
                finish();

            }
        } catch (Exception e) {

        }

    }

    // WallpaperManager is reached by reflection since it is missing before API 7
    public static boolean isLiveWallpaperSet(
            final Context context
    ) {

        // Any failure in the class lookup or the reflective calls yields false; true means
        // getWallpaperInfo returned non-null, which is the case when a live wallpaper is active.
        try {
            if (WidgetVertical.SDK_VERSION >= Build.VERSION_CODES.ECLAIR_MR1) {

                Class<?> wallpaperManagerClass = Class.forName("android.app.WallpaperManager");

                if (wallpaperManagerClass != null) {

                    Method getInstanceMethod = wallpaperManagerClass.getDeclaredMethod("getInstance", Context.class);
                    Object wallpaperManagerObject = getInstanceMethod.invoke(wallpaperManagerClass, context);
                    Method wallpaperInfoMethod = wallpaperManagerObject.getClass().getMethod("getWallpaperInfo");

                    return wallpaperInfoMethod.invoke(wallpaperManagerObject) != null;
                }
            }
        } catch (Throwable t) {
            return false;
        }

        return false;
    }

    @Override
    public void onBackPressed() {

        // Unregisters here so no more refreshes run while the activity finishes.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        finish();

    }
}
