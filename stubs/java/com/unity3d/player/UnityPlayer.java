package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view. Loading it loads the game's native code, as the
 * engine does; messages to the game are logged under tag "unity".
 */
public class UnityPlayer extends FrameLayout {
    static {
        System.loadLibrary("game");
    }

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("unity", gameObject + "." + method + " " + message);
    }
}
