package com.lynx.boot.sdk;

import android.util.Log;

/**
 * Stand-in for the Lynx ad SDK: no ad network is reached here. The backend's values are the
 * system properties lynx.KEY, and each ad call is logged under tag "lynx".
 */
public class LynxSdkBase {
    private static final String TAG = "lynx";

    /** Whether openAd finds an ad that plays. No ad network is here, so only a test sets it. */
    public static boolean adsPlay;

    public int showStartSplashAdTime;

    public interface RewardAdCall {
        void call(boolean rewardAdSuccess);
    }

    public String getAdPosValue(String key) {
        return System.getProperty("lynx." + key);
    }

    public void openAd(String key, RewardAdCall call) {
        Log.i(TAG, "openAd " + key);
        call.call(adsPlay);
    }

    public void showMoreGame() {
        Log.i(TAG, "showMoreGame");
    }

    public void showNativeAd(int x, int y, int w, int h, float scale) {
        Log.i(TAG, "showNativeAd " + x + " " + y + " " + w + " " + h + " " + scale);
    }

    public void closeNativeAd() {
        Log.i(TAG, "closeNativeAd");
    }
}
