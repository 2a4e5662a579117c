/*
 * Tests both widget kinds end to end. A widget is placed through ShadowAppWidgetManager and the
 * services this starts are run. The battery is reported through Host, and the picture, charging
 * mark and level text are read back from the drawn view. The ENABLED, DELETED and DISABLED
 * broadcasts are handed to the provider by the test, and runServices then carries out the service
 * starts and stops they cause.
 */
package com.prirara.battery.skull.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.widget.RemoteViews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private final Host host = new Host();
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(host.app));

    /** Places a widget, reports a charging battery on scale 200, then removes the widget. */
    private void placeShowAndRemove(Class<? extends AppWidgetProvider> kind, int layout,
            Class<? extends Service> observer, Class<? extends Service> updater) throws Exception {
        int id = home.createWidget(kind, layout);
        AppWidgetProvider provider = home.getAppWidgetProviderFor(id);
        // ENABLED is sent by the test itself, and the observer service it starts is checked right
        // after.
        provider.onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        host.runServices();
        assertTrue(host.isRunning(observer));

        // 150 of 200 is 75%, inside the 67–78 range, hence picture p06, plus the mark for
        // charging.
        host.battery(150, 200, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("p06, charging mark, light level text", host.widget(id));
        // The battery broadcast also started the update service, which stays up until the widget
        // is removed.
        assertTrue(host.isRunning(updater));

        provider.onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        provider.onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // After DELETED for the widget and DISABLED for its kind, this carries out the stops, and
        // neither service may remain.
        host.runServices();
        assertFalse(host.isRunning(observer));
        assertFalse(host.isRunning(updater));
    }

    /** Places one widget of each kind, then reports the battery to them. */
    private int[] placeBoth(int level, int status) throws Exception {
        int[] ids = {home.createWidget(WidgetVertical.class, R.layout.vert_),
                home.createWidget(WidgetHorizontal.class, R.layout.horiz_)};
        host.runServices();
        host.battery(level, 100, status);
        return ids;
    }

    @Test
    public void verticalWidgetShowsTheBattery() throws Exception {
        placeShowAndRemove(WidgetVertical.class, R.layout.vert_, WidgetVerticalServ.class,
                WidgetVertical.UpdateService.class);
    }

    @Test
    public void horizontalWidgetShowsTheBattery() throws Exception {
        placeShowAndRemove(WidgetHorizontal.class, R.layout.horiz_, WidgetHorizontalServ.class,
                WidgetHorizontal.UpdateService.class);
    }

    @Test
    public void deletingOneVerticalWidgetKeepsTheOthersUpdating() throws Exception {
        int[] ids = home.createWidgets(WidgetVertical.class, R.layout.vert_, 2);
        host.runServices();
        // Only the first of two widgets is deleted, with no DISABLED, so the services must go on
        // serving the second.
        home.getAppWidgetProviderFor(ids[0]).onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        host.runServices();
        host.battery(95, 100, BatteryManager.BATTERY_STATUS_FULL);
        // 95% is in the 91–100 range (p08); FULL is not charging, so there is no mark.
        assertEquals("p08, light level text", host.widget(ids[1]));
    }

    @Test
    public void tappingAWidgetOpensThePanelForIt() throws Exception {
        for (int id : placeBoth(50, BatteryManager.BATTERY_STATUS_FULL)) {
            home.getViewFor(id).findViewById(R.id.widget).performClick();
            // The click fires the widget's pending intent; idling delivers it so that the started
            // activity is recorded.
            ShadowLooper.idleMainLooper();
            Intent opened = shadowOf(host.app).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(id, opened.getIntExtra("widgetid", -1));
        }
    }

    @Test
    public void chargingMarkOnlyWhileCharging() throws Exception {
        for (int id : placeBoth(50, BatteryManager.BATTERY_STATUS_DISCHARGING)) {
            // 50% is in the 43–54 range (p04), and discharging leaves the mark off.
            assertEquals("p04, light level text", host.widget(id));
        }
    }

    @Test
    public void eightLevelStepsPickThePicture() {
        // Each pair is a level and its picture number, taken at the lowest and highest level of
        // each range: 0–17 gives p01, 18–29 gives p02, and so on up to 91–100 for p08. Every
        // boundary is therefore tested from both sides.
        int[][] steps = {{0, 1}, {17, 1}, {18, 2}, {29, 2}, {30, 3}, {42, 3}, {43, 4}, {54, 4}, {55, 5}, {66, 5},
                {67, 6}, {78, 6}, {79, 7}, {90, 7}, {91, 8}, {100, 8}};
        for (int[] step : steps) {
            RemoteViews vertical = new RemoteViews(host.app.getPackageName(), R.layout.vert_);
            WidgetVertical.setBatteryIcon(vertical, step[0], 0);
            RemoteViews horizontal = new RemoteViews(host.app.getPackageName(), R.layout.horiz_);
            WidgetHorizontal.setBatteryImage(horizontal, step[0], 0);
            // apply inflates the RemoteViews with no parent, so the picture is read from a real
            // view; the message names the failing level.
            assertEquals("level " + step[0], "p0" + step[1], Host.picture(vertical.apply(host.app, null)));
            assertEquals("level " + step[0], "p0" + step[1], Host.picture(horizontal.apply(host.app, null)));
        }
    }

    @Test
    public void optionsScreenSavesPerWidgetAndRedraws() throws Exception {
        int id = home.createWidget(WidgetVertical.class, R.layout.vert_);
        host.runServices();
        host.battery(95, 100, BatteryManager.BATTERY_STATUS_FULL);
        Intent configure = new Intent(host.app, WidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

        Activity untouched = Robolectric.buildActivity(WidgetSettingsActivity.class, configure).setup().get();
        untouched.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

        Activity options = Robolectric.buildActivity(WidgetSettingsActivity.class, configure).setup().get();
        // Each checkbox click redraws the widget at once, with no new battery broadcast: first the
        // text turns dark, then it is removed.
        options.findViewById(R.id.checkBox2).performClick();
        assertEquals("p08, dark level text", host.widget(id));
        options.findViewById(R.id.checkBox1).performClick();
        assertEquals("p08, no level text", host.widget(id));
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        assertEquals(id, shadowOf(options).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Choices are stored under keys ending in the widget id, such as "ID1" followed by the id,
        // so each widget keeps its own.
        assertEquals(0, host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0).getInt("ID1" + id, -1));
        assertEquals(1, host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0).getInt("ID2" + id, -1));
    }

    @Test
    public void callLogChangeRedrawsUntilTheObserverStops() throws Exception {
        int[] ids = placeBoth(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The stored level is changed without a broadcast, so only a redraw from the preferences
        // can show it.
        host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0).edit().putInt(WidgetVertical.KEY_LEVEL, 95).commit();

        // A call log change makes the observer services redraw from the stored level, so 95% shows
        // as p08 although the last broadcast said 10%.
        host.app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        for (int id : ids) {
            assertEquals("p08, light level text", host.widget(id));
            home.getAppWidgetProviderFor(id).onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
        // DISABLED was sent to each kind's provider; running the services carries out the stops.
        host.runServices();
        host.app.getSharedPreferences(WidgetVertical.PREFS_NAME, 0).edit().putInt(WidgetVertical.KEY_LEVEL, 10).commit();
        host.app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        for (int id : ids) {
            // With the observers stopped, the newly stored 10% is never drawn, and the widgets
            // keep p08.
            assertEquals("p08, light level text", host.widget(id));
        }
    }
}
