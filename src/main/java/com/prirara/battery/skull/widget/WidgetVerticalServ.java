/*
 * Service that, while it runs, watches the call log content URI and redraws every vertical widget
 * on each change. The observer lives in a static field: onCreate registers a new one, and
 * onDestroy unregisters it and clears the field.
 */
package com.prirara.battery.skull.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

public class WidgetVerticalServ extends Service {

	private static final String TAG = WidgetVerticalServ.class.getSimpleName();
	private static ContentObserver contentObserver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		registerObserver(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		unregisterObserver(this);
		super.onDestroy();
	}

	private static void registerObserver(final Context context) {
		// new Handler() binds to the looper of the thread running onCreate, so onChange callbacks
		// arrive on that thread.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				WidgetVertical.updateAllWidgets(context);
			}
		};

		context.getContentResolver().registerContentObserver(
				CallLog.Calls.CONTENT_URI, false, contentObserver);
	}

	private static void unregisterObserver(Context context) {
		context.getContentResolver().unregisterContentObserver(contentObserver);
		contentObserver = null;
	}
}
