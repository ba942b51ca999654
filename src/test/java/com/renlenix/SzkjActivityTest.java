/*
 * Robolectric tests that drive SzkjActivity through onJniCall tags and check what the call
 * produces: lines logged under tag lynx by the Lynx SDK stubs, lines logged under tag game, Unity
 * messages logged under tag unity, and toasts. Backend values are lynx.* system properties set
 * through backend, which records each key so tearDown can clear it. launch starts the activity and
 * then clears the log, so assertions see only the lines produced by the calls under test. tearDown
 * also resets the static adsPlay flag and interrupts watchdog threads, so state from one test
 * cannot carry into the next.
 */
package com.renlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;

import com.lynx.boot.sdk.LynxSdkBase;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SzkjActivityTest {
    /**
     * Keys set by backend in this test, so that tearDown removes exactly those properties.
     */
    private final List<String> properties = new ArrayList<>();

    @After
    public void tearDown() {
        // adsPlay is static and would otherwise keep its value for later tests in the same JVM.
        LynxSdkBase.adsPlay = false;
        properties.forEach(System::clearProperty);
        // Each launched activity may leave a thread with this name, and it outlives the test
        // unless it is interrupted here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("|ANR-WatchDog|")) {
                thread.interrupt();
            }
        }
    }

    /**
     * The LynxSdkBase stub reads its backend values from lynx.KEY, so this is how a test
     * configures an ad position.
     */
    private void backend(String key, String value) {
        properties.add("lynx." + key);
        System.setProperty("lynx." + key, value);
    }

    /**
     * Clearing after setup drops the start-up lines (init and splash), so callers compare only the
     * lines their own calls logged.
     */
    private static SzkjActivity launch() {
        SzkjActivity activity = Robolectric.setupActivity(SzkjActivity.class);
        ShadowLog.clear();
        return activity;
    }

    /**
     * Returns only the message texts, in the order they were logged.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void launchSetsUpTheGameAndTheSdk() {
        // Uses setupActivity directly rather than launch, so the start-up log lines are still
        // there to check.
        SzkjActivity activity = Robolectric.setupActivity(SzkjActivity.class);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // The splash time must already be 3000 when the LynxBaseActivity stub's onCreate logs it.
        assertEquals(List.of("init gamemains", "showStartSplashAd 3000"), log("lynx"));
        activity.onJniCall("showPrivacyPolicy", null);
        assertEquals(List.of("call_p_k_n 123"), log("game"));
    }

    @Test
    public void showToastShowsTheShopNotice() {
        launch().onJniCall("showToast", null);
        assertEquals("商店还未开启 敬请期待！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardAdReportsWhetherItPlayed() {
        SzkjActivity activity = launch();
        LynxSdkBase.adsPlay = true;
        // With adsPlay true the stub's openAd reports success, so the game gets callVideoSuccess
        // and no toast is shown.
        activity.onJniCall("openRewardAd", "video");
        assertEquals(List.of("call_p_k_n 123", "callVideoSuccess"), log("game"));
        assertEquals(0, ShadowToast.shownToastCount());
        LynxSdkBase.adsPlay = false;
        activity.onJniCall("openRewardAd", "video");
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
        // The reward position "video" is the key passed to openAd on both calls, whether or not
        // the ad played.
        assertEquals(List.of("openAd video", "openAd video"), log("lynx"));
        // Index 3 is the second call's result line, after the two lines of the first call and the
        // second call's first line.
        assertEquals("callVideoFailed", log("game").get(3));
    }

    @Test
    public void levelVideoOpensAnAdOnEveryNthCall() {
        // With this value an ad is expected every third call: the log sizes after calls 1 to 6 are
        // 0,0,1,1,1,2, so ads open on calls 3 and 6.
        backend("LevelVideo", "1+100+3");
        SzkjActivity activity = launch();
        List<Integer> adsAfterCall = new ArrayList<>();
        for (int call = 1; call <= 6; call++) {
            activity.onJniCall("openRewardAd", "LevelVideo");
            adsAfterCall.add(log("lynx").size());
        }
        assertEquals(List.of(0, 0, 1, 1, 1, 2), adsAfterCall);
        assertEquals(List.of("openAd video", "openAd video"), log("lynx"));
    }

    @Test
    public void blankBackendValuesFallBackToTheDefaults() {
        // Blank values count as unset: LevelVideo then opens an ad only on the 3000th call, and
        // openVideoIcon sends 0.
        backend("LevelVideo", " ");
        backend("openVideoIcon", "  ");
        SzkjActivity activity = launch();
        // The loop stops at 2999 calls, one short of the default period, so no ad may appear yet.
        for (int call = 1; call < 3000; call++) {
            activity.onJniCall("openRewardAd", "LevelVideo");
        }
        assertEquals(List.of(), log("lynx"));
        activity.onJniCall("openRewardAd", "LevelVideo");
        assertEquals(List.of("openAd video"), log("lynx"));
        ShadowLog.clear();
        activity.onJniCall("openVideoIcon", null);
        assertEquals(List.of("call_p_k_n 123", "openVideoIcon 0"), log("game"));
    }

    @Test
    public void interstitialOpensItsPosition() {
        launch().onJniCall("openInterstitial", "interstitial");
        assertEquals(List.of("openAd interstitial"), log("lynx"));
    }

    @Test
    public void moreGameOpensTheSdksList() {
        launch().onJniCall("openMoreGame", null);
        assertEquals(List.of("showMoreGame"), log("lynx"));
    }

    @Test
    public void nativeAdNeedsSixFieldsAndANonZeroFirst() {
        // Only card is valid. zero has a first field of 0, half has 0.5, five has only five
        // fields, and unset has no value; none of these four may show an ad.
        backend("card", "1+0+100+600+300+1.5");
        backend("zero", "0+0+100+600+300+1.5");
        backend("half", "0.5+0+100+600+300+1.5");
        backend("five", "1+0+100+600+300");
        SzkjActivity activity = launch();
        for (String position : new String[] {"card", "zero", "half", "five", "unset"}) {
            activity.onJniCall("showNativeAd", position);
        }
        // The logged numbers are fields two to six of the card value.
        assertEquals(List.of("showNativeAd 0 100 600 300 1.5"), log("lynx"));
    }

    @Test
    public void closeNativeAdClosesIt() {
        launch().onJniCall("closeNativeAd", null);
        assertEquals(List.of("closeNativeAd"), log("lynx"));
    }

    @Test
    public void videoIconSendsTheBackendValue() {
        backend("openVideoIcon", "2");
        launch().onJniCall("openVideoIcon", null);
        assertEquals(List.of("call_p_k_n 123", "openVideoIcon 2"), log("game"));
    }

    @Test
    public void onlineSwitchIsOnOnlyForExactlyOne() {
        SzkjActivity activity = launch();
        // The property is set after launch, so the switch must be read on each call rather than
        // once at start-up.
        backend("onlineSwitch", "1");
        activity.onJniCall("getOnlineSwitch", null);
        // The padded value " 1" reads as off, although blank values elsewhere fall back to their
        // defaults.
        backend("onlineSwitch", " 1");
        activity.onJniCall("getOnlineSwitch", null);
        assertEquals(List.of("call_p_k_n 123", "onlineSwitch 1", "call_p_k_n 123", "onlineSwitch 0"), log("game"));
    }

    @Test
    public void sdkInitializedEventIsForwardedToTheGame() {
        launch().onJniCall("OnSdkInitializedEvent", null);
        // The event reaches the game as a UnitySendMessage to MaxSdkCallbacks.ForwardEvent,
        // carrying a JSON body with fixed fields.
        assertEquals(List.of("MaxSdkCallbacks.ForwardEvent {\"name\":\"OnSdkInitializedEvent\",\"consentDialogState\":\"0\","
                + "\"countryCode\":\"\",\"isSuccessfullyInitialized\":\"true\"}"), log("unity"));
    }

    @Test
    public void tagsWithoutActionOnlyReachNative() {
        SzkjActivity activity = launch();
        for (String tag : new String[] {"showTimeNativeAd", "showPrivacyPolicy", "unknown"}) {
            activity.onJniCall(tag, null);
        }
        // Each of these tags, including an unknown one, yields only the common game line.
        assertEquals(Collections.nCopies(3, "call_p_k_n 123"), log("game"));
        assertEquals(List.of(), log("lynx"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void adPosValueIsTheRawBackendValue() {
        backend("banner", " 7 ");
        SzkjActivity activity = launch();
        // The value comes back untrimmed, the second argument plays no part, and an unset key
        // gives null.
        assertEquals(" 7 ", activity.getAdPosValueJ2C("banner", "ignored"));
        assertNull(activity.getAdPosValueJ2C("unset", "ignored"));
    }

    @Test
    public void blockedMainThreadRestartsTheApp() throws InterruptedException {
        // The test thread is the main looper's thread; sleeping in it below keeps the looper from
        // running, which is what the watchdog must detect.
        SzkjActivity activity = Robolectric.setupActivity(SzkjActivity.class);
        List<Integer> exits = Collections.synchronizedList(new ArrayList<>());
        // This security manager permits every check except exit, which it records and turns into
        // an exception, so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The main thread stays blocked; the watchdog fires within two of its 4.5 s intervals.
            for (int waited = 0; waited < 150 && exits.isEmpty(); waited++) {
                Thread.sleep(100);
            }
        } finally {
            System.setSecurityManager(null);
        }
        // Before exiting, the watchdog must start a fresh SzkjActivity with CLEAR_TASK set.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, SzkjActivity.class), restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Exactly one exit, with status 0.
        assertEquals(List.of(0), exits);
    }
}
