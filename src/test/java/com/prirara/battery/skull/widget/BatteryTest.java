/*
 * Checks what a battery broadcast does once an update service has run. A broadcast is written into
 * the shared preferences and starts the update service of both widget kinds. A broadcast whose
 * stored readings are unchanged writes nothing and starts nothing.
 */
package com.prirara.battery.skull.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    private final Host host = new Host();

    /**
     * Copies every stored preference into a TreeMap so the keys come out sorted and toString gives
     * a fixed text to compare.
     */
    private Map<String, ?> stored() {
        return new TreeMap<>(host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0).getAll());
    }

    @Test
    public void batteryBroadcastIsStoredAndStartsBothUpdateServices() throws Exception {
        host.app.startService(new Intent(host.app, WidgetVertical.UpdateService.class));
        host.runServices();
        host.sendBattery(40, 100, BatteryManager.BATTERY_STATUS_CHARGING);

        // Charging and status 2 and health 2 are BatteryManager's CHARGING and GOOD codes;
        // temperature 315 and voltage 4012 are the values sendBattery adds to every broadcast.
        assertEquals("{BCharging=2, BHealth=2, BLevel=40, BScale=100, BStatus=2, BTemperature=315, BVoltage=4012}",
                stored().toString());
        assertEquals(WidgetVertical.UpdateService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertEquals(WidgetHorizontal.UpdateService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void broadcastThatChangesNothingIsNotStoredAgain() throws Exception {
        host.app.startService(new Intent(host.app, WidgetHorizontal.UpdateService.class));
        host.runServices();
        // Uses battery rather than sendBattery, so the services this first broadcast starts are
        // run and taken off Robolectric's list; the null check below then sees only what the
        // second broadcast starts.
        host.battery(40, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        Map<String, ?> before = stored();

        // Only the scale differs, and the scale is not part of the change test.
        host.sendBattery(40, 200, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(before, stored());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
