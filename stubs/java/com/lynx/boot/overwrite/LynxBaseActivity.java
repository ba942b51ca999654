package com.lynx.boot.overwrite;

import android.os.Bundle;
import android.util.Log;

import com.lynx.boot.sdk.LynxSdkBase;
import com.unity3d.player.UnityPlayerActivityWithANRWatchDog;

/**
 * Stand-in for the Lynx ad SDK's base activity, which joins the ANR watchdog and the SDK into the
 * app.
 */
public class LynxBaseActivity extends UnityPlayerActivityWithANRWatchDog {
    protected LynxSdkBase lynxSdk = new LynxSdkBase();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No runtime permission is asked here, so the SDK's permission step ends at once.
        requestPermissionsResult(true);
        Log.i("lynx", "showStartSplashAd " + lynxSdk.showStartSplashAdTime);
    }

    /** Called when the SDK's permission step ends. */
    protected void requestPermissionsResult(boolean resultSucess) {
    }
}
