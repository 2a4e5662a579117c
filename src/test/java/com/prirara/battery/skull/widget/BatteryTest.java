package com.prirara.battery.skull.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    private final Host host = new Host();

    @Test
    public void batteryBroadcastIsStoredAndStartsBothUpdateServices() throws Exception {
        host.app.startService(new Intent(host.app, WidgetVertical.UpdateService.class));
        host.runServices();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, 2).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012).putExtra(BatteryManager.EXTRA_HEALTH, 2));
        ShadowLooper.idleMainLooper();

        SharedPreferences stored = host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0);
        assertEquals("{BCharging=2, BHealth=2, BLevel=40, BScale=100, BStatus=2, BTemperature=315, BVoltage=4012}",
                new TreeMap<String, Object>(stored.getAll()).toString());
        assertEquals(WidgetVertical.UpdateService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertEquals(WidgetHorizontal.UpdateService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void broadcastThatChangesNothingIsNotStoredAgain() throws Exception {
        host.app.startService(new Intent(host.app, WidgetHorizontal.UpdateService.class));
        host.runServices();
        host.battery(40, 100, 2);
        Map<String, ?> before = host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0).getAll();

        // Only the scale differs, and the scale is not part of the change test.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, 2).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012).putExtra(BatteryManager.EXTRA_HEALTH, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(before, host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0).getAll());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
