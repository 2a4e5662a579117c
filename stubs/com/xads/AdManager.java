// Stand-in for the ad service's AdManager (com.xads), which no registry serves. It shows no ads
// and fetches nothing: each call only logs under the tag "xads", so that the app's code runs.
package com.xads;

import android.app.Activity;
import android.util.Log;

public class AdManager {

    public static void start2(Activity activity) {
        Log.i(MagicToDo.TAG, "AdManager.start2");
    }

    public static void delayedLaunch(Activity activity, int delayMillis) {
        Log.i(MagicToDo.TAG, "AdManager.delayedLaunch " + delayMillis);
    }

    public static void showBanner(Activity activity) {
        Log.i(MagicToDo.TAG, "AdManager.showBanner");
    }
}
