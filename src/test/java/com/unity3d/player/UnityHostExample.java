/*
 * Runs SzkjActivity from setup to destroy and prints what each engine call produces. Logcat is
 * streamed to standard output, and step runs the main looper after start-up and after each call,
 * printing any new toast. When packs are named, it downloads them through the wrapper, queries
 * their states and prints each pack's location.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renlenix.SzkjActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Plays the Unity engine's part: Android starts SzkjActivity, then the engine makes the calls named
 * by system property calls (tag or tag=key) and downloads the packs named by system property packs.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Toasts already reported. A step prints only the latest text, so if two toasts appear in one
     * step the earlier one is not printed.
     */
    private int toasts;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<SzkjActivity> controller = Robolectric.buildActivity(SzkjActivity.class).setup();
        SzkjActivity activity = controller.get();
        step();
        for (String call : list("calls")) {
            // The limit of 2 keeps any further '=' in the key: "a=b=c" gives tag a and key "b=c",
            // and a call with no '=' passes a null key.
            String[] tagAndKey = call.split("=", 2);
            activity.onJniCall(tagAndKey[0], tagAndKey.length > 1 ? tagAndKey[1] : null);
            step();
        }
        String[] packs = list("packs").toArray(new String[0]);
        if (packs.length > 0) {
            d wrapper = AssetPackManagerWrapper.getInstance2(activity);
            wrapper.a(packs, (IAssetPackManagerDownloadStatusCallback) (name, status, totalBytes, bytesDownloaded, progress, errorCode) ->
                    System.out.println("update " + name + ": status " + status + ", " + bytesDownloaded + "/" + totalBytes + " bytes, error " + errorCode));
            step();
            wrapper.a(packs, (IAssetPackManagerStatusQueryCallback) (totalBytes, names, statuses, errorCodes) ->
                    System.out.println("states " + Arrays.toString(names) + ": " + Arrays.toString(statuses) + ", errors " + Arrays.toString(errorCodes) + ", " + totalBytes + " bytes"));
            step();
            for (String pack : packs) {
                System.out.println("location " + pack + ": " + wrapper.a(pack));
            }
        }
        controller.destroy();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static List<String> list(String property) {
        // An absent or empty property gives no items; otherwise the value is split on commas
        // without trimming.
        String value = System.getProperty(property, "");
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }
}
