/*
 * Extends the Unity player activity with an ANR watchdog thread. When the main thread stalls, it
 * relaunches the app's launch activity in a fresh task and ends the process. The watchdog starts
 * after the base onCreate and is interrupted in onDestroy.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

public class UnityPlayerActivityWithANRWatchDog extends UnityPlayerActivity
{
    private ANRWatchDog watchDog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Activity activity = this;
        // Fires after about 4500 ms without a response from the main thread, and reports only the
        // main thread's stack.
        watchDog = new ANRWatchDog(4500).setReportMainThreadOnly().setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                System.out.println("ANR detected");
                // Restart the app from its launch activity, then end the process.
                ComponentName component = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent();
                Intent intent = Intent.makeRestartActivityTask(component);
                activity.startActivity(intent);
                // exit(0) ends the process at once, so the restart intent has to be started first.
                Runtime.getRuntime().exit(0);
            }
        });
        watchDog.start();
    }

    @Override
    protected void onDestroy()
    {
        // Interrupting the watchdog thread before the base teardown stops its checks once the
        // activity is gone.
        watchDog.interrupt();
        super.onDestroy();
    }
}
