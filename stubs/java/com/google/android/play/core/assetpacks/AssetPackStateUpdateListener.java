package com.google.android.play.core.assetpacks;

/** Stand-in for Play Core's listener that is told each AssetPackState update. */
public interface AssetPackStateUpdateListener {
    void onStateUpdate(Object state);
}
