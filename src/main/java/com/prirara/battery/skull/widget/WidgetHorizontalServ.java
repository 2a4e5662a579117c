/*
 * Service that, while running, redraws all horizontal widgets whenever the call log content
 * changes. The observer lives in a static field: onCreate builds and registers it, and onDestroy
 * unregisters it and clears the field.
 */
package com.prirara.battery.skull.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;

public class WidgetHorizontalServ extends Service {

    static private final String TAG = WidgetHorizontalServ.class.getSimpleName();

    private static ContentObserver observer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        registerObserver(this);
    }

    @Override
    public void onDestroy() {

        unregisterObserver(this);

        super.onDestroy();
    }

    // Redraws the horizontal widgets whenever the call log changes
    private static void registerObserver(final Context context) {

        // The Handler is bound to the thread that runs onCreate, normally the main thread, so
        // onChange and the widget redraw run there.
        observer = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {

                super.onChange(selfChange);

                WidgetHorizontal.updateAll(context);
            }
        };
        // With notifyForDescendants false, only notifications for the calls URI itself trigger a
        // redraw, not those for its descendant URIs.
        context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, observer);

    }

    private static void unregisterObserver(Context context) {
        context.getContentResolver().unregisterContentObserver(observer);
        observer = null;
    }

}
