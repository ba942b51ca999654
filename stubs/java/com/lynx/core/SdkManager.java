package com.lynx.core;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Lynx ad SDK's entry point: no ad service is reached here.
 */
public class SdkManager {
    public static void init(Activity activity, String appId) {
        Log.i("lynx", "init " + appId);
    }
}
