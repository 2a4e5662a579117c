/*
 * Drives SettingsActivity, the panel a widget tap opens, and Main, the launcher activity, through
 * Robolectric's activity lifecycle. Battery readings reach the panel either by Host's broadcasts
 * or by writing the shared preferences directly. Radio states come from Robolectric's Wi-Fi,
 * location and Bluetooth settings, set before the panel is built. Ad calls are read back from the
 * log lines the xads classes write, and opened screens from the intents Robolectric records.
 */
package com.prirara.battery.skull.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    private final Host host = new Host();

    /**
     * ShadowLog keeps every line logged during the test, so the list holds all ad calls so far, in
     * order.
     */
    private List<String> adCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("xads")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * setup() takes the activity from create through resume, so the panel has read its values
     * before it is returned; the widget id goes in under the extra "widgetid".
     */
    private ActivityController<SettingsActivity> panel(int widgetId) {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(host.app, SettingsActivity.class).putExtra("widgetid", widgetId)).setup();
    }

    private Activity openPanel(int widgetId) {
        return panel(widgetId).get();
    }

    private String text(Activity panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private String icon(Activity panel, int id) {
        return Host.drawableName(panel.findViewById(id));
    }

    @Test
    public void launcherOpensMainWithItsAds() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, launcher).setup();
        assertEquals(1, ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildCount());
        // Comparing the whole list also fails on any extra ad call made while Main is set up, or
        // on a change of order.
        assertEquals(List.of("MagicToDo.init", "MagicToDo.start", "AdManager.start2",
                "MagicToDo.register YOUR_APP_ID_MAIN", "AdManager.delayedLaunch 4000"), adCalls());
        main.destroy();
        assertTrue(adCalls().contains("MagicToDo.destroy"));
    }

    @Test
    public void panelShowsReadingsAndStates() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(WidgetHorizontal.class, R.layout.horiz_);
        host.runServices();
        // Level 150 on scale 200 is shown as 75%. The broadcast's fixed temperature 315 becomes
        // 31.5 °C, and 31.5 × 1.8 + 32 = 88.7 °F. Its voltage 4012 becomes 4.012 V.
        host.battery(150, 200, BatteryManager.BATTERY_STATUS_CHARGING);
        ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.BLUETOOTH_ON, 1);

        Activity panel = openPanel(id);
        assertEquals("75%", text(panel, R.id.textViewLevel));
        assertEquals("31.5 \u00B0C / 88.7 \u00B0F", text(panel, R.id.textViewTemp));
        assertEquals("good", text(panel, R.id.textViewHealth));
        assertEquals("charging", text(panel, R.id.textViewStatus));
        assertEquals("4.012 V", text(panel, R.id.textViewVoltage));
        assertEquals("wifion", icon(panel, R.id.btnWifi));
        assertEquals("gpson", icon(panel, R.id.btnGPS));
        assertEquals("blueon", icon(panel, R.id.btnBluetooth));
        assertTrue(adCalls().contains("MagicToDo.setMode 4"));

        // Sent while the panel is still open: 60 of 200 shows as 30% without reopening, so the
        // panel takes the broadcast itself.
        host.battery(60, 200, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("30%", text(panel, R.id.textViewLevel));
        assertEquals("discharging", text(panel, R.id.textViewStatus));
    }

    @Test
    public void closedPanelStopsListeningToTheBattery() {
        // No widget with id 1 is placed and no service is run here, so the panel's own receiver is
        // the only one that could be left.
        panel(1).destroy();
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void panelShowsTheBannerAboutOneTimeInFive() {
        // The loop stops at the first banner. If each opening shows it with a chance of one in
        // five, 200 openings without one would have probability 0.8^200, about 4e-20.
        for (int i = 0; i < 200 && !adCalls().contains("AdManager.showBanner"); i++) {
            openPanel(1);
        }
        assertTrue(adCalls().contains("AdManager.showBanner"));
    }

    @Test
    public void iconsShowOffAndTheLayoutKeepsAMissingBluetoothSetting() {
        ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // No BLUETOOTH_ON value has been written yet, so the panel shows the plain "bluetooth"
        // icon rather than an on or off one.
        assertEquals("bluetooth", icon(openPanel(1), R.id.btnBluetooth));
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.BLUETOOTH_ON, 0);
        Activity panel = openPanel(1);
        assertEquals("wifioff", icon(panel, R.id.btnWifi));
        assertEquals("gpsoff", icon(panel, R.id.btnGPS));
        assertEquals("blueoff", icon(panel, R.id.btnBluetooth));
    }

    @Test
    public void healthAndStatusWords() {
        // The index is the code written, matching BatteryManager's codes: 2 is HEALTH_GOOD and
        // STATUS_CHARGING, and 5 is HEALTH_OVER_VOLTAGE and STATUS_FULL. Codes 0, 1 and 6 get the
        // fallback words.
        String[] health = {"unknown!", "unknown!", "good", "overheating", "dead", "voltage too high", "unknown!"};
        String[] status = {"?", "?", "charging", "discharging", "not charging", "full", "?"};
        for (int code = 0; code < health.length; code++) {
            // The panel shows what is stored, so writing the preferences sets the codes without
            // any broadcast.
            host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0).edit()
                    .putInt(WidgetVertical.KEY_HEALTH, code).putInt(WidgetVertical.KEY_DISPLAY_STATUS, code).commit();
            Activity panel = openPanel(1);
            assertEquals(health[code], text(panel, R.id.textViewHealth));
            assertEquals(status[code], text(panel, R.id.textViewStatus));
        }
    }

    @Test
    public void shortcutsOpenTheirScreensAndClose() {
        int[] buttons = {R.id.btnScreen, R.id.btnGPS, R.id.btnBluetooth, R.id.btnBattery};
        String[] actions = {"com.android.settings.DISPLAY_SETTINGS", "android.settings.LOCATION_SOURCE_SETTINGS",
                "android.settings.WIRELESS_SETTINGS", "android.intent.action.POWER_USAGE_SUMMARY"};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh panel each time, because every shortcut finishes the panel it was tapped on.
            Activity panel = openPanel(7);
            panel.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], shadowOf(host.app).getNextStartedActivity().getAction());
            assertTrue(panel.isFinishing());
        }
        Activity panel = openPanel(7);
        panel.findViewById(R.id.btnLast).performClick();
        Intent options = shadowOf(host.app).getNextStartedActivity();
        // The options screen gets the panel's widget id 7, moved from the "widgetid" extra to
        // EXTRA_APPWIDGET_ID.
        assertEquals(WidgetSettingsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals(7, options.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(panel.isFinishing());
    }

    @Test
    public void wifiButtonTogglesBothWays() {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        Activity panel = openPanel(1);
        panel.findViewById(R.id.btnWifi).performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals("Disabling Wifi", ShadowToast.getTextOfLatestToast());
        assertTrue(panel.isFinishing());

        // A new panel reads the now-off Wi-Fi, so the same button turns it back on, with the
        // matching toast.
        openPanel(1).findViewById(R.id.btnWifi).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Enabling Wifi", ShadowToast.getTextOfLatestToast());
    }
}
