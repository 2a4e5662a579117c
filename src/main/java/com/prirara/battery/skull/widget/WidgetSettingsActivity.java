/*
 * Configuration screen for one widget. Its two checkboxes store per-widget flags under "ID1" plus
 * the id and "ID2" plus the id, in the preferences file named by WidgetVertical.PREFS_NAME, which
 * WidgetVertical.updateWidget later reads as its show and dark settings. onCreate loads the flags
 * into the boxes. Each box change writes its flag and calls updateWidget, which reports success to
 * the host and redraws both widget kinds.
 */
package com.prirara.battery.skull.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RemoteViews;

public class WidgetSettingsActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Pushes a bare horizontal layout to the given id, then sets the activity result to OK with
	 * that id. It then redraws every horizontal and vertical widget from the stored settings.
	 */
	public void updateWidget(int id) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this
				.getApplicationContext());
		appWidgetManager.updateAppWidget(id, new RemoteViews(getPackageName(),
				R.layout.horiz_));

		Intent resultIntent = new Intent();
		resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		setResult(Activity.RESULT_OK, resultIntent);

		WidgetHorizontal.updateAll(this.getApplicationContext());
		WidgetVertical.updateAllWidgets(this.getApplicationContext());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetsettings);

		((CheckBox) this.findViewById(R.id.checkBox1))
				.setOnCheckedChangeListener(this);
		((CheckBox) this.findViewById(R.id.checkBox2))
				.setOnCheckedChangeListener(this);

		Intent intent = getIntent();
		// When the launching intent carries no id, INVALID_APPWIDGET_ID is used, and the flags are
		// read under keys built from that value.
		int widgetid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		SharedPreferences sPref = this.getApplicationContext()
				.getSharedPreferences(WidgetVertical.PREFS_NAME,
						MODE_PRIVATE);
		// Checkbox 1 defaults to on (1) and checkbox 2 to off (0), the same defaults
		// WidgetVertical.updateWidget uses for these keys.
		int flag = sPref.getInt("ID1" + widgetid, 1);
		if (flag == 1)
			((CheckBox) this.findViewById(R.id.checkBox1)).setChecked(true);
		flag = sPref.getInt("ID2" + widgetid, 0);
		if (flag == 1)
			((CheckBox) this.findViewById(R.id.checkBox2)).setChecked(true);

		// The listeners are attached before setChecked, so a state change above runs
		// onCheckedChanged, which sets RESULT_OK. Setting cancelled last means that leaving
		// without touching a box still reports cancelled.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Intent intent = getIntent();
		// The id is read from the launching intent again, so it matches the keys onCreate used.
		int widgetid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		Context context = this.getApplicationContext();
		SharedPreferences sPref = context.getSharedPreferences(
				WidgetVertical.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();

		// Only the changed box's flag is written, as 1 for checked and 0 for unchecked.
		if (buttonView.getId() == R.id.checkBox1)
			ed.putInt("ID1" + widgetid, isChecked ? 1 : 0);
		if (buttonView.getId() == R.id.checkBox2)
			ed.putInt("ID2" + widgetid, isChecked ? 1 : 0);
		ed.commit();

		updateWidget(widgetid);
	}

}
