/*
 * Serves packs by copying them from local folders instead of downloading them. fetch reports each
 * pack as pending and then posts one main-looper task. That task copies each pack still pending
 * and reports completed with its byte count, or failed with -2 when no folder exists. A cancel
 * before the looper runs takes the pack out of pending, so the copy skips it.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Core's asset delivery on this machine. Packs are served from the folder named by
 * system property assetpacks.dir, each subfolder a pack and its files the pack's assets, and are
 * installed into the app's files folder.
 */
public class AssetPackManager {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Set<String> pending = new HashSet<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Marks the packs pending, then copies those still pending when the main looper next runs. */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String name : packNames) {
            AssetPackState state = new AssetPackState(name, 1, 0, 0, 0);
            pending.add(name);
            states.put(name, state);
            notifyListeners(state);
        }
        mainHandler.post(() -> {
            for (String name : packNames) {
                if (pending.remove(name)) {
                    File source = source(name);
                    if (source == null) {
                        notifyListeners(new AssetPackState(name, 5, -2, 0, 0));
                    } else {
                        long bytes = bytes(source, installed(name));
                        notifyListeners(new AssetPackState(name, 4, 0, bytes, bytes));
                    }
                }
            }
        });
        Task<AssetPackStates> task = new Task<>();
        // The returned task is already complete before fetch returns; the pack progress arrives
        // only through listeners.
        task.complete(new AssetPackStates(states, 0), null);
        return task;
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Task<AssetPackStates> task = new Task<>();
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        long totalBytes = 0;
        for (String name : packNames) {
            File source = source(name);
            if (source == null) {
                task.complete(null, new RuntimeExecutionException(name, -2));
                return task;
            }
            long bytes = bytes(source, null);
            boolean installed = installed(name).exists();
            states.put(name, new AssetPackState(name, installed ? 4 : 8, 0, installed ? bytes : 0, bytes));
            totalBytes += bytes;
        }
        task.complete(new AssetPackStates(states, totalBytes), null);
        return task;
    }

    public AssetPackLocation getPackLocation(String packName) {
        File installed = installed(packName);
        return installed.exists() ? new AssetPackLocation(installed.getPath()) : null;
    }

    public void cancel(List<String> packNames) {
        for (String name : packNames) {
            if (pending.remove(name)) {
                notifyListeners(new AssetPackState(name, 6, 0, 0, 0));
            }
        }
    }

    public void removePack(String packName) {
        delete(installed(packName));
    }

    /** Asks the user whether to download over mobile data. */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download asset packs over mobile data?")
                .setPositiveButton("Yes", (dialog, which) -> task.complete(Activity.RESULT_OK, null))
                .setNegativeButton("No", (dialog, which) -> task.complete(Activity.RESULT_CANCELED, null))
                .show();
        return task;
    }

    private void notifyListeners(AssetPackState state) {
        // A listener may unregister itself while it is told.
        for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }

    private static File source(String packName) {
        String dir = System.getProperty("assetpacks.dir");
        File pack = dir == null ? null : new File(dir, packName);
        return pack != null && pack.isDirectory() ? pack : null;
    }

    private File installed(String packName) {
        return new File(context.getFilesDir(), "assetpacks/" + packName);
    }

    /** Returns the bytes of the files under from, and copies them into to when it is not null. */
    private static long bytes(File from, File to) {
        long total = 0;
        if (to != null) {
            to.mkdirs();
        }
        for (File file : from.listFiles()) {
            File target = to == null ? null : new File(to, file.getName());
            if (file.isDirectory()) {
                total += bytes(file, target);
                continue;
            }
            total += file.length();
            if (target != null) {
                try {
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return total;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
