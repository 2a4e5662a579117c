// Stand-in for the ad service's MagicToDo (com.xads), which no registry serves. It shows no ads
// and fetches nothing: each call only logs under the tag "xads", so that the app's code runs.
package com.xads;

import android.content.Context;
import android.util.Log;

public class MagicToDo {

    static final String TAG = "xads";

    public static void init(Context context) {
        Log.i(TAG, "MagicToDo.init");
    }

    public static void start(Context context) {
        Log.i(TAG, "MagicToDo.start");
    }

    public static void register(Context context, String appId, boolean test, String zone) {
        Log.i(TAG, "MagicToDo.register " + appId);
    }

    public static void setMode(Context context, int mode) {
        Log.i(TAG, "MagicToDo.setMode " + mode);
    }

    public static void destroy() {
        Log.i(TAG, "MagicToDo.destroy");
    }

    public static void a(Context context) {
        Log.i(TAG, "MagicToDo.a");
    }
}
