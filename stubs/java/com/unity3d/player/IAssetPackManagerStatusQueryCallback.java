package com.unity3d.player;

/** Stand-in for the Unity engine's callback for an asset-pack state query. */
public interface IAssetPackManagerStatusQueryCallback {
    void onStatusResult(long totalBytes, String[] names, int[] statuses, int[] errorCodes);
}
