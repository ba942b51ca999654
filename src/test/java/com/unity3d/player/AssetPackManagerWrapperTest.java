/*
 * Robolectric tests of AssetPackManagerWrapper through its d interface, backed by the Play Core
 * stub that serves packs from a temporary folder. p1 holds 5 bytes, p2 holds 6 bytes in a
 * subfolder, and p9 has no folder at all. setUp points assetpacks.dir at that folder and resets
 * the wrapper's static instance, so each test gets a fresh wrapper. download makes the request and
 * then runs the main looper, so the stub's deferred copy has finished before the assertions run.
 * Each update is recorded as "who name status downloaded/total error".
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {
    @Rule
    public TemporaryFolder packs = new TemporaryFolder();
    private final List<String> updates = new ArrayList<>();
    private d wrapper;

    @Before
    public void setUp() throws Exception {
        // "hello" is 5 bytes and "world!" is 6, so together the packs total 11 bytes.
        write("p1/x.txt", "hello");
        write("p2/sub/y.txt", "world!");
        System.setProperty("assetpacks.dir", packs.getRoot().getPath());
        // The wrapper is a process-wide singleton: each test gets one over its own application.
        Field instance = AssetPackManagerWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        wrapper = AssetPackManagerWrapper.getInstance2(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("assetpacks.dir");
    }

    private void write(String path, String text) throws Exception {
        File file = new File(packs.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Tags each update with who, so tests can tell apart callbacks told of the same pack; the
     * progress value is not recorded.
     */
    private IAssetPackManagerDownloadStatusCallback recorder(String who) {
        return (name, status, totalBytes, bytesDownloaded, progress, errorCode) ->
                updates.add(who + " " + name + " " + status + " " + bytesDownloaded + "/" + totalBytes + " " + errorCode);
    }

    private void download(String who, String... names) {
        wrapper.a(names, recorder(who));
        // Runs the copy that the stub posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadFetchesPacksUpToCompleted() throws Exception {
        download("cb", "p1", "p2", "p9");
        // p1 and p2 report pending (1) at once, and p9 reports status 0 with error -2 without ever
        // being pending. Once the looper runs, p1 and p2 report completed (4) with 5 and 6 bytes.
        // A second fetch of the installed p1 reports completion only.
        assertEquals(List.of("cb p1 1 0/0 0", "cb p2 1 0/0 0", "cb p9 0 0/0 -2", "cb p1 4 5/5 0", "cb p2 4 6/6 0"), updates);
        assertEquals("world!", Files.readString(new File(wrapper.a("p2"), "sub/y.txt").toPath()));
        updates.clear();
        download("cb", "p1");
        assertEquals(List.of("cb p1 4 5/5 0"), updates);
    }

    @Test
    public void queryReportsStatesOrTheFailingPack() {
        List<String> results = new ArrayList<>();
        IAssetPackManagerStatusQueryCallback query = (totalBytes, names, statuses, errorCodes) -> results.add(
                totalBytes + " " + Arrays.toString(names) + Arrays.toString(statuses) + Arrays.toString(errorCodes));
        wrapper.a(new String[] {"p1", "p2"}, query);
        wrapper.a(new String[] {"p1", "p9"}, query);
        shadowOf(Looper.getMainLooper()).idle();
        // The first query gives not installed (8) for both packs, with total 5+6=11. In the
        // second, the missing p9 replaces the whole answer with only p9, total 0 and error -2,
        // even though p1 exists.
        assertEquals(List.of("11 [p1, p2][8, 8][0, 0]", "0 [p9][0][-2]"), results);
    }

    @Test
    public void locationIsTheInstalledAssetsPath() {
        // An uninstalled pack's location is the empty string, not null.
        assertEquals("", wrapper.a("p1"));
        download("cb", "p1");
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "assetpacks/p1").getPath(), wrapper.a("p1"));
    }

    @Test
    public void cancelStopsAPendingDownload() {
        wrapper.a(new String[] {"p1"}, recorder("cb"));
        // The cancel comes before the looper runs, so the stub's posted copy skips p1. Only
        // canceled (6) follows pending, and nothing is installed.
        wrapper.a(new String[] {"p1"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cb p1 1 0/0 0", "cb p1 6 0/0 0"), updates);
        assertEquals("", wrapper.a("p1"));
    }

    @Test
    public void removeDeletesTheInstalledPack() {
        download("cb", "p1");
        File installed = new File(wrapper.a("p1"));
        wrapper.b("p1");
        assertFalse(installed.exists());
        assertEquals("", wrapper.a("p1"));
    }

    @Test
    public void registeredListenerReportsUntilUnregistered() {
        // The returned object is the handle that unregistering needs. The listener is told before
        // cb because it was registered first.
        Object listener = wrapper.a(recorder("listener"));
        download("cb", "p1");
        wrapper.a(listener);
        download("cb", "p2");
        assertEquals(List.of("listener p1 1 0/0 0", "cb p1 1 0/0 0", "listener p1 4 5/5 0", "cb p1 4 5/5 0",
                "cb p2 1 0/0 0", "cb p2 4 6/6 0"), updates);
    }

    @Test
    public void fetchListenerIsDroppedOnceNothingIsPending() {
        download("first", "p1");
        download("second", "p2");
        // The first callback hears nothing of p2, so it was let go once p1 was no longer pending.
        assertEquals(List.of("first p1 1 0/0 0", "first p1 4 5/5 0", "second p2 1 0/0 0", "second p2 4 6/6 0"), updates);
    }

    @Test
    public void mobileDataConfirmationGivesTheUsersAnswer() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<Boolean> answers = new ArrayList<>();
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Each round opens a fresh dialog and clicks one button: positive must give true and
            // negative false.
            wrapper.a(activity, answers::add);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true, false), answers);
    }
}
