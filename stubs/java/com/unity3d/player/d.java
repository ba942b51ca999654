package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's asset-pack interface, through which the engine calls
 * AssetPackManagerWrapper.
 */
interface d {
    Object a(IAssetPackManagerDownloadStatusCallback downloadCallback);

    String a(String packName);

    void a(Activity usersActivity, IAssetPackManagerMobileDataConfirmationCallback dataConfirmationCallback);

    void a(Object declaredListener);

    void a(String[] names);

    void a(String[] names, IAssetPackManagerDownloadStatusCallback downloadCallback);

    void a(String[] names, IAssetPackManagerStatusQueryCallback statusCallback);

    void b(String packName);
}
