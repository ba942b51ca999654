package com.unity3d.player;

/** Stand-in for the Unity engine's callback for the user's answer on downloading over mobile data. */
public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean accepted);
}
