package com.unity3d.player;

/** Stand-in for the Unity engine's callback for asset-pack status updates. */
public interface IAssetPackManagerDownloadStatusCallback {
    void onStatusUpdate(String name, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode);
}
