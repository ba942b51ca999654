/*
 * Pairs per-pack states keyed by name with a byte total.
 */
package com.google.android.play.core.assetpacks;

import java.util.Map;

/** Stand-in for Play Core's states of several asset packs. */
public class AssetPackStates {
    private final Map<String, AssetPackState> packStates;
    private final long totalBytes;

    AssetPackStates(Map<String, AssetPackState> packStates, long totalBytes) {
        this.packStates = packStates;
        this.totalBytes = totalBytes;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }

    public long totalBytes() {
        return totalBytes;
    }
}
