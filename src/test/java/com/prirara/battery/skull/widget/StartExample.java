/*
 * Runs the app once from launch to panel and prints what the widgets and the panel show; it
 * asserts nothing. Order matters here. The services started by placing the widgets are run before
 * the battery is reported, and battery() then runs those the broadcast itself starts. Only after
 * that are the drawn widgets read.
 */
package com.prirara.battery.skull.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric, as a phone would: opens Main from the launcher, places
 * both widgets, reports the battery, then taps a widget and prints the panel's readings.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Robolectric.buildActivity(Main.class, launcher).setup();

        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(host.app));
        int vertical = home.createWidget(WidgetVertical.class, R.layout.vert_);
        int horizontal = home.createWidget(WidgetHorizontal.class, R.layout.horiz_);
        host.runServices();
        // Level 72 on scale 100 is already a percentage, charging, so the widgets should show the
        // charging mark.
        host.battery(72, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        System.out.println("vertical widget: " + host.widget(vertical));
        System.out.println("horizontal widget: " + host.widget(horizontal));

        home.getViewFor(horizontal).findViewById(R.id.widget).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records the activity the tap starts, so the panel is built by hand from
        // that recorded intent.
        Activity panel = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        for (int id : new int[] {R.id.textViewLevel, R.id.textViewTemp, R.id.textViewHealth, R.id.textViewStatus,
                R.id.textViewVoltage}) {
            // substring(8) drops the eight-letter prefix textView, so textViewLevel prints as
            // "Level".
            System.out.println("panel " + panel.getResources().getResourceEntryName(id).substring(8) + ": "
                    + ((TextView) panel.findViewById(id)).getText());
        }
    }
}
