/*
 * Each test class builds one Host, places widgets or starts services through the app, moves the
 * app on with runServices, sendBattery or battery, and reads the outcome with widget, picture or
 * isRunning. The running map ties these together: runServices fills and empties it and isRunning
 * answers from it, so a service counts as running only between a start and a stop that runServices
 * has handled.
 */
package com.prirara.battery.skull.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the parts of the phone that Robolectric leaves out: it runs the services that the app
 * starts (Robolectric only records them), destroys those it stops, and sends the battery broadcast
 * as the system does.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Controllers of the services that runServices has created and not yet destroyed, keyed by
     * class name, so a class has at most one instance here.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Runs every recorded start and stop of a service, until none is left. */
    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        Intent intent;
        // A service may start others while it runs; they join the same list, so the loop ends only
        // when a pass starts nothing new.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            // A second start of a class that is already running reuses its instance and only
            // delivers the intent again, with no second create.
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            // Flags 0 and start id 1; the idle after it lets the work the service posted run
            // before the next intent is taken.
            service.withIntent(intent).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
        // Stops are handled only after all starts; a stop for a service that was never run here is
        // ignored.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }

    /**
     * Sends ACTION_BATTERY_CHANGED. The phone sends it sticky, but Robolectric hands a sticky
     * intent to a receiver inside registerReceiver itself, where the phone queues it on the main
     * thread; so it goes out as a plain broadcast.
     */
    void sendBattery(int level, int scale, int status) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        // Lets the receivers run before returning, so callers can read preferences or started
        // services at once.
        ShadowLooper.idleMainLooper();
    }

    /** Sends ACTION_BATTERY_CHANGED, then runs the services that it started. */
    void battery(int level, int scale, int status) throws ClassNotFoundException {
        sendBattery(level, scale, status);
        runServices();
    }

    /** What the home screen shows for a widget: picture, charging mark, and the level text. */
    String widget(int id) {
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        Bitmap text = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.viewBitmap)).getDrawable()).getBitmap();
        String shown = "no level text";
        // Scans the level text bitmap column by column. The first pixel equal to 0xff444444 ends
        // the scan as dark text; any other non-zero pixel marks light text but the scan goes on,
        // so one dark pixel anywhere wins. A bitmap of only zero pixels gives no level text.
        // Example result: "p06, charging mark, light level text".
        for (int x = 0; x < text.getWidth(); x++) {
            for (int y = 0; y < text.getHeight(); y++) {
                if (text.getPixel(x, y) == 0xff444444) {
                    return picture(view) + charging(view) + ", dark level text";
                } else if (text.getPixel(x, y) != 0) {
                    shown = "light level text";
                }
            }
        }
        return picture(view) + charging(view) + ", " + shown;
    }

    /** The battery picture that a widget's view shows, by its resource name. */
    static String picture(View widget) {
        // The vertical layout holds mainimgvert and the horizontal one mainimghoriz, so a null
        // from the first lookup means a horizontal widget.
        View image = widget.findViewById(R.id.mainimgvert);
        if (image == null) {
            image = widget.findViewById(R.id.mainimghoriz);
        }
        return drawableName((ImageView) image);
    }

    /** The name of the drawable resource that an image view shows. */
    static String drawableName(ImageView image) {
        // The shadow records the resource id the drawable was loaded from, and its entry name is
        // the resource name, such as p08.
        return image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static String charging(View widget) {
        // Only VISIBLE counts as the charging mark; INVISIBLE and GONE both give an empty string.
        return widget.findViewById(R.id.onpower).getVisibility() == View.VISIBLE ? ", charging mark" : "";
    }
}
