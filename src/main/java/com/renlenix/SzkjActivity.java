/*
 * Bridges game requests to an ad SDK held in the inherited lynxSdk field and passes the results
 * back to native code and Unity. onJniCall dispatches on a tag. Reward, interstitial, native-card
 * and more-game requests go to lynxSdk, while config requests read backend values through
 * getAdPosValueDefault and pass them to native callbacks. The outcome of a rewarded ad flows
 * through its callback into videoReward, which picks the native success or failure method.
 * LevelVideo requests share the counters currUpgradeCount and upgradeCount, so a level ad opens
 * only on every upgradeCount-th request.
 */
package com.renlenix;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.lynx.boot.overwrite.LynxBaseActivity;
import com.lynx.boot.sdk.LynxSdkBase;
import com.lynx.core.SdkManager;
import com.unity3d.player.UnityPlayer;

public class SzkjActivity extends LynxBaseActivity {

    //由 native 层实现的游戏回调
    private static native void openVideoIcon(int state);
    private static native void callVideoSuccess();
    private static native void callVideoFailed();
    private static native void call_p_k_n(int code);


    public void test2(String key, String value) {
    }


    public String test442(String key, String value) {
        return "aaa2";
    }

    public static void test(String key, String value) {
    }

    /**
     * 上报给游戏sdk初始化完成
     */
    private void OnSdkInitializedEvent() {
        String gameObject = "MaxSdkCallbacks";
        String event = "OnSdkInitializedEvent";
        // The JSON reports successful initialisation with consent state 0 and an empty country
        // code, and UnitySendMessage delivers it as a string to the ForwardEvent method of the
        // MaxSdkCallbacks GameObject.
        String message = "{\"name\":\"" + event + "\",\"consentDialogState\":\"0\",\"countryCode\":\"\",\"isSuccessfullyInitialized\":\"true\"}";
        UnityPlayer.UnitySendMessage(gameObject, "ForwardEvent", message);
    }

    /**
     * 在线开关
     */
    private static native void onlineSwitch(int state);
    private void getOnlineSwitch() {
        // Only the exact string "1" turns the switch on; a missing value, a blank value or any
        // other value sends 0.
        String ret = getAdPosValueDefault("onlineSwitch", "0");
        if (ret.equals("1")) {
            onlineSwitch(1);
        } else {
            onlineSwitch(0);
        }
    }

    //缓存升级次数
    int currUpgradeCount = 0;
    //每隔多少次升级播放一次广告，-1 表示尚未初始化
    int upgradeCount = -1;
    boolean isPlaying = false;

    /**
     * 初始化升级次数
     */
    private void initUpgradeCount() {
        // Parsing happens once, while upgradeCount is still -1. If the value lacks exactly three
        // '+' fields, upgradeCount stays -1 and the lookup repeats on every call.
        if (upgradeCount == -1) {
            String platAdKey = "LevelVideo";
            String platAdMsg = "1+100+3000";
            // With no backend value, the default "1+100+3000" splits into three parts and the
            // third gives upgradeCount 3000.
            String ginfo = getAdPosValueDefault(platAdKey, platAdMsg);

            if (ginfo != null) {
                String[] ginfos = ginfo.split("\\+");
                if (ginfos.length == 3) {
                    // trim tolerates spaces around the third part, but a non-numeric part makes
                    // parseInt throw NumberFormatException.
                    upgradeCount = Integer.parseInt(ginfos[2].trim());
                }
            }
        }
    }

    /**
     * 广告方法
     * 传的是 LevelVideo 就判断是否和计数值相等
     */
    public void onJniCall(String tag, String key) {
        // Runs for every tag before dispatch, including tags that match no case.
        call_p_k_n(123);
        switch (tag) {
            case "showToast":
                Toast.makeText(this, "商店还未开启 敬请期待！", Toast.LENGTH_SHORT).show();
                break;
            case "openRewardAd"://激励
                boolean shouldAd = true;
                // key must be non-null here; reward keys other than LevelVideo skip the counting
                // and pass through unchanged.
                if (key.equals("LevelVideo")) {
                    initUpgradeCount();
                    currUpgradeCount++;
                    // The counter resets only on an exact match. If upgradeCount is -1, 0 or
                    // negative, no LevelVideo ad is ever shown.
                    if (currUpgradeCount == upgradeCount) {
                        currUpgradeCount = 0;
                        // On a match the request is rewritten to the "video" ad position. With
                        // upgradeCount 3, for example, the third, sixth and ninth LevelVideo calls
                        // open "video" and the others open nothing.
                        key = "video";
                    } else {
                        shouldAd = false;
                    }
                }
                if (shouldAd) {
                    // The activity is captured because inside the anonymous callback this refers
                    // to the callback object.
                    final Context context = this;
                    lynxSdk.openAd(key, new LynxSdkBase.RewardAdCall() {
                        @Override
                        public void call(boolean rewardAdSuccess) {
                            // A failed play still reaches videoReward(false), so the native side
                            // learns of the failure as well as seeing the toast.
                            if (!rewardAdSuccess) {
                                Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
                            }
                            videoReward(rewardAdSuccess);
                        }
                    });
                }
                break;
            case "openInterstitial"://插页
                System.out.println("展示插屏");
                final Context context1 = this;
                // Interstitial results only produce a toast and are not reported to native code.
                lynxSdk.openAd(key, new LynxSdkBase.RewardAdCall() {
                    @Override
                    public void call(boolean rewardAdSuccess) {
                        if (rewardAdSuccess) {
                            Toast.makeText(context1, "获得奖励", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context1, "播放失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case "openMoreGame"://更多游戏
                lynxSdk.showMoreGame();
                break;
            case "showNativeAd": //信息流 卡片广告
                showNativeAd(key);
                break;
            case "closeNativeAd": //关闭
                lynxSdk.closeNativeAd();
                System.out.println("关闭信息流");
                break;
            case "showTimeNativeAd":
                break;
            case "openVideoIcon":
                String currStatus = getAdPosValueDefault("openVideoIcon", "0");
                // The configured value must parse as an int, otherwise parseInt throws; an absent
                // or blank value sends 0.
                openVideoIcon(Integer.parseInt(currStatus));
                break;
            case "getOnlineSwitch":
                getOnlineSwitch();
                break;
            case "OnSdkInitializedEvent":
                OnSdkInitializedEvent();
                break;
            case "showPrivacyPolicy":
                break;
        }
    }

    //取后台配置值，非null并且非空才使用，否则返回默认值
    private String getAdPosValueDefault(String key, String defaultValue) {
        // A whitespace-only value counts as absent, but a value that is used is returned
        // untrimmed.
        String orgValue = lynxSdk.getAdPosValue(key);
        if (orgValue != null && orgValue.trim().length() > 0) {
            defaultValue = orgValue;
        }
        return defaultValue;
    }


    //后台配置值由6段用+连接的数字组成
    // 返回null 没有就算了
    private float[] getNativeAdPos(String val) {
        float[] poss = null;
        //后台配置值
        String orgValue = lynxSdk.getAdPosValue(val);
        if (orgValue != null && orgValue.trim().length() > 0) {
            // For example, "1+10+20+300+200+0.5" gives six floats; any other part count returns
            // null, and a non-numeric part throws NumberFormatException.
            String[] ginfos = orgValue.split("\\+");
            if (ginfos.length == 6) {
                poss = new float[ginfos.length];
                for (int i = 0; i < ginfos.length; i++) {
                    poss[i] = Float.parseFloat(ginfos[i]);
                }

                //排除0坐标
                if (poss[0] == 0) {
                    poss = null;
                }
            }

        }
        return poss;
    }

    private void showNativeAd(String tag) {
        float[] poss = getNativeAdPos(tag);

        // The int cast also drops a first value strictly between -1 and 1, such as 0.5, which
        // getNativeAdPos kept. The next four values are truncated to ints and the sixth passes as
        // a float, so the example above calls showNativeAd(10, 20, 300, 200, 0.5f).
        if (poss != null && (int) (poss[0]) != 0) {
            lynxSdk.showNativeAd((int) poss[1], (int) poss[2], (int) poss[3], (int) poss[4], poss[5]);
        }
    }

    public String getAdPosValueJ2C(String key, String value) {
        // Returns the raw backend value with no default applied, so callers can receive null or a
        // blank string.
        return lynxSdk.getAdPosValue(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features can be requested only before content is added. SdkManager.init also runs
        // ahead of super.onCreate, so the base activity's onCreate runs with it already
        // initialised.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SdkManager.init(this, "gamemains");
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void requestPermissionsResult(boolean resultSucess) {
        super.requestPermissionsResult(resultSucess);
        // Set only after the base class has handled the permission result, whether or not
        // permission was granted.
        lynxSdk.showStartSplashAdTime = 3000;
    }

    /**
     * Each rewarded-ad completion triggers exactly one of the two native callbacks.
     */
    public void videoReward(boolean rewarded) {
        if (rewarded) {
            callVideoSuccess();
        } else {
            callVideoFailed();
        }
    }
}
