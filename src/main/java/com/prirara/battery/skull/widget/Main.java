/*
 * Launcher activity that shows the main layout and, in onCreate, runs the MagicToDo and AdManager
 * calls in a fixed order, ending with a delayed launch of totalTime; onDestroy calls
 * MagicToDo.destroy before the superclass.
 */
package com.prirara.battery.skull.widget;

import android.app.Activity;
import android.os.Bundle;

import com.xads.MagicToDo;
import com.xads.AdManager;

public class Main extends Activity {

    @Override
    protected void onDestroy() {

        MagicToDo.destroy();

        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        MagicToDo.init(this);
        MagicToDo.start(this);
        AdManager.start2(this);
        MagicToDo.register(this, "YOUR_APP_ID_MAIN", false, "10");
        AdManager.delayedLaunch(this, totalTime);

    }

    final static int totalTime = 4000;
}
