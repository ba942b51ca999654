/*
 * Wraps the Play asset pack manager as a process-wide singleton and hands every result back
 * through Handlers on a captured Looper. A download request first queries each pack's state. Packs
 * with an error or with status 4, 5 or 0 are reported at once, and the rest go to fetch, which
 * records them in pendingPacks and shares one StateUpdateListener among all pending downloads.
 * That listener drops packs from pendingPacks as they reach status 4, 5 or 0, and unregisters
 * itself once the set is empty. pendingPacks and listener are guarded by locking the singleton, so
 * instance must exist before fetch or a state update runs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Callers obtain the single object through getInstance2 and use it through the one-letter
 * interface d.
 */
final class AssetPackManagerWrapper implements d {
  private AssetPackManager packManager;
  /**
   * Set once by getInstance2, and also used as the lock for pendingPacks and listener.
   */
  private static AssetPackManagerWrapper instance;
  /**
   * Names of packs passed to fetch and not yet seen at status 4, 5 or 0.
   */
  private HashSet pendingPacks;
  /**
   * The shared StateUpdateListener while any fetched pack is pending, else null; it is held as
   * Object and cast back in fetch.
   */
  private Object listener;

  private AssetPackManagerWrapper(Context context) {
    // Verify if an instance has already been created.
    if (AssetPackManagerWrapper.instance != null) {
      // Only getInstance2 calls this constructor, and it checks instance first.
      throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
    }
    // Create the service-specific AssetPackManager instance.
    this.packManager = AssetPackManagerFactory.getInstance(context);
    // Create the hash for tracking pending pack downloads.
    this.pendingPacks = new HashSet();
  }

  /**
   * Snapshot of one pack state update, delivered to every callback in the set when run on the
   * target looper. The fields are fixed at construction, so later state changes do not alter what
   * is reported.
   */
  private static final class StatusUpdateRunnable implements Runnable {
    private Set callbacks;
    private String packName;
    private int nativeStatus;
    private int errorCode;
    private long totalBytesToDownload;
    private long bytesDownloaded;
    private int transferProgressPercentage;
    @Override
    public void run() {
      for (IAssetPackManagerDownloadStatusCallback callback : (Set<IAssetPackManagerDownloadStatusCallback>) this.callbacks) {
        callback.onStatusUpdate(this.packName, this.nativeStatus, this.totalBytesToDownload, this.bytesDownloaded, this.transferProgressPercentage, this.errorCode);
      }
    }

    StatusUpdateRunnable(Set callbacks, String packName, int nativeStatus, long totalBytesToDownload, long bytesDownloaded, int transferProgressPercentage, int errorCode) {
      this.callbacks = callbacks;
      this.packName = packName;
      this.nativeStatus = nativeStatus;
      this.totalBytesToDownload = totalBytesToDownload;
      this.bytesDownloaded = bytesDownloaded;
      this.transferProgressPercentage = transferProgressPercentage;
      this.errorCode = errorCode;
    }
  }

  /**
   * Carries the parallel arrays of one status query to a single callback; index i of names,
   * statuses and errorCodes describes the same pack.
   */
  private static final class StatusResultRunnable implements Runnable {
    private IAssetPackManagerStatusQueryCallback callback;
    private long totalSizeBytes;
    private String[] names;
    private int[] statuses;
    private int[] errorCodes;
    @Override
    public void run() {
      this.callback.onStatusResult(this.totalSizeBytes, this.names, this.statuses, this.errorCodes);
    }

    StatusResultRunnable(IAssetPackManagerStatusQueryCallback callback, long totalSizeBytes, String[] names, int[] statuses, int[] errorCodes) {
      this.callback = callback;
      this.totalSizeBytes = totalSizeBytes;
      this.names = names;
      this.statuses = statuses;
      this.errorCodes = errorCodes;
    }
  }

  /**
   * Delivers the user's mobile data choice on the looper captured by
   * MobileDataConfirmationListener.
   */
  private static final class MobileDataConfirmationRunnable implements Runnable {
    private IAssetPackManagerMobileDataConfirmationCallback callback;
    private boolean userConfirmation;
    @Override
    public void run() {
      this.callback.onMobileDataConfirmationResult(this.userConfirmation);
    }

    MobileDataConfirmationRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean userConfirmation) {
      this.callback = callback;
      this.userConfirmation = userConfirmation;
    }
  }

  /**
   * Turns the result of a getPackStates task into one onStatusResult call, posted to the looper of
   * the thread that built the listener; with a null callback it does nothing.
   */
  private static final class StatusQueryCompleteListener implements OnCompleteListener {
    private IAssetPackManagerStatusQueryCallback callback;
    private Looper looper;
    private String[] packNames;
    public void onComplete(Task task) {
      if (this.callback != null) {
        AssetPackStates states;
        try {
          states = (AssetPackStates)task.getResult();
        } catch (RuntimeExecutionException e) {
          // If this exception was caused by a particular package, attribute it to
          // that package
          String errorMsg = e.getMessage();
          // Matching is by substring, and the first name in packNames order wins. For
          // {"levels","audio"} and a message naming "audio", the callback gets the one-entry
          // arrays {"audio"}, {0} and {code}, with totalSizeBytes 0.
          for (String name : this.packNames) {
            if (errorMsg.contains(name)) {
              new Handler(this.looper).post(new StatusResultRunnable(
                  this.callback,
                  0,
                  new String[]{name},
                  new int[]{0},
                  new int[]{e.getErrorCode()}));
              return;
            }
          }
          // If this exception wasn't caused by a particular package, attribute
          // it to all packages.
          int[] statuses = new int[this.packNames.length];
          int[] errorCodes = new int[this.packNames.length];
          // Every queried pack gets status 0 and the same error code, and totalSizeBytes is 0.
          for (int i = 0; i < this.packNames.length; ++i) {
            statuses[i] = 0;
            errorCodes[i] = e.getErrorCode();
          }
          new Handler(this.looper).post(new StatusResultRunnable(
              this.callback,
              0,
              this.packNames,
              statuses,
              errorCodes));
          return;
        }
        // On success the arrays follow the map's value order rather than packNames order, so
        // receivers must match packs by name; totalBytes covers all returned packs.
        Map packStates = states.packStates();
        int packsCount = packStates.size();
        String[] names = new String[packsCount];
        int[] statuses = new int[packsCount];
        int[] errorCodes = new int[packsCount];
        int i = 0;
        for (Object aPackStateObject : packStates.values()) {
          AssetPackState packState = (AssetPackState)aPackStateObject;
          names[i] = packState.name();
          statuses[i] = packState.status();
          errorCodes[i] = packState.errorCode();
          i++;
        }
        new Handler(this.looper).post(new StatusResultRunnable(
            this.callback,
            states.totalBytes(),
            names,
            statuses,
            errorCodes));
      }
    }

    public StatusQueryCompleteListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames) {
      this.callback = callback;
      // Captured here so that the callback runs on the looper of the thread that issued the query,
      // not the thread that completes the task.
      this.looper = Looper.myLooper();
      this.packNames = packNames;
    }
  }

  private static final class MobileDataConfirmationListener implements OnSuccessListener {
    private IAssetPackManagerMobileDataConfirmationCallback callback;
    private Looper looper;
    private void notifyResult(Integer resultCode) {
      if (this.callback != null) {
        // Run the callback on the looper of the thread that created this listener
        new Handler(this.looper).post(new MobileDataConfirmationRunnable(this.callback,
           resultCode == Activity.RESULT_OK));
      }
    }

    public void onSuccess(Object resultCode) {
      this.notifyResult((Integer)resultCode);
    }
    
    public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
      this.callback = callback;
      this.looper = Looper.myLooper();
    }
  }

  /**
   * An inner class rather than a static one, because handleState updates the enclosing wrapper's
   * pendingPacks and listener.
   */
  private final class StateUpdateListener implements AssetPackStateUpdateListener {
    private HashSet callbacks;
    private Looper looper;

    public void onStateUpdate(Object state) {
      this.handleState((AssetPackState)state);
    }

    private static Set copyCallbacks(HashSet originalCallbacks) {
      // Posting a clone lets the runnable iterate its own copy while addCallback adds to the live
      // set from another thread.
      return (Set)originalCallbacks.clone();
    }

    private void handleState(AssetPackState state) {
      // Takes this listener's lock first, then the singleton's lock for the shared pending state.
      synchronized(this) {
        // For these states, remove the pack from pendingPacks. If this set
        // becomes empty, we will unregister the listener.
        if (state.status() == 4
            || state.status() == 5
            || state.status() == 0) {
          synchronized(instance) {
            AssetPackManagerWrapper wrapper = AssetPackManagerWrapper.this;
            wrapper.pendingPacks.remove(state.name());
            if (wrapper.pendingPacks.isEmpty()) {
              // Unregisters through the wrapper's a(Object). The update being handled is still
              // posted below, so the callbacks see the final state.
              wrapper.a(wrapper.listener);
              wrapper.listener = null;
            }
          }
        }

        // Run all the registered callbacks on the listener's looper.
        if (callbacks.size() != 0) {
          new Handler(this.looper).post(new StatusUpdateRunnable(
              this.copyCallbacks(this.callbacks),
              state.name(),
              state.status(),
              state.totalBytesToDownload(),
              state.bytesDownloaded(),
              state.transferProgressPercentage(),
              state.errorCode()));
        }
      }
    }

    /**
     * Adds to the live set. Updates already posted keep their earlier snapshot, so a new callback
     * sees only later updates.
     */
    public final void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
      synchronized(this) {
        this.callbacks.add(callback);
      }
    }

    /**
     * All callbacks of this listener run on the given looper, however many are added later.
     */
    public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
      this.callbacks = new HashSet();
      this.callbacks.add(callback);
      this.looper = looper;
    }

    public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback) {
      this(callback, Looper.myLooper());
    }
  }

  /**
   * Handles the single-pack state query made for each name in a(names, downloadCallback), and
   * decides whether to report the state or fetch the pack.
   */
  private static final class PackStatesCompleteListener implements OnCompleteListener {
    private IAssetPackManagerDownloadStatusCallback callback;
    private Looper looper;
    private String packName;
    public void onComplete(Task task) {
      AssetPackStates states;
      try {
        states = (AssetPackStates)task.getResult();
      }
      catch (RuntimeExecutionException e) {
        // A failed query is reported for the requested pack name with status 0, the task's error
        // code and zero bytes.
        int errorCode = e.getErrorCode();
        this.postStatus(packName, 0, errorCode, 0);
        return;
      }
      Collection collection = states.packStates().values();
      // An empty result posts nothing, so the callback hears nothing for that pack.
      if (collection.size() != 0) {
        // Packs that need a download go to fetch with this listener's looper, which is used only
        // if fetch has to create the shared listener.
        for (Object objPackState : collection) {
          AssetPackState packState = (AssetPackState)objPackState;
          if (packState.errorCode() != 0 ||
             (packState.status() == 4
             || packState.status() == 5
             || packState.status() == 0)) {
            // If an error occurred, or the pack is in one of these states,
            // report its state.
            postStatus(
                packState.name(),
                packState.status(),
                packState.errorCode(),
                states.totalBytes());
          } else {
            // Otherwise start fetching the pack.
            instance.fetch(packState.name(), this.callback, this.looper);
          }
        }
      }
    }

    private void postStatus(String packName, int status, int errorCode, long totalBytes) {
      // If the pack has already been fully downloaded, update the # bytes downloaded.
      long bytesDownloaded = status == 4 ? totalBytes : 0L;
      // For example, status 4 with totalBytes 5000 reports 5000 of 5000 bytes; any other status
      // reports 0 bytes, and transfer progress is always 0.
      new Handler(this.looper).post(new StatusUpdateRunnable(
          Collections.singleton(this.callback),
          packName,
          status,
          totalBytes,
          bytesDownloaded,
          0,
          errorCode));
    }

    public PackStatesCompleteListener(IAssetPackManagerDownloadStatusCallback callback, String packName) {
      this.callback = callback;
      // Captured at construction, so the status posts and any fetch started from here use the
      // requesting thread's looper.
      this.looper = Looper.myLooper();
      this.packName = packName;
    }
  }

  /**
   * The listener is registered and the pack recorded before packManager.fetch is called, all under
   * the singleton lock, so handleState cannot remove the pack or unregister the listener in
   * between.
   */
  private void fetch(String packName, IAssetPackManagerDownloadStatusCallback downloadCallback, Looper looper) {
    // If this is a new download, register a new listener.
    // Acquire a lock for listener.
    synchronized(instance) {
      // Only the first fetch of a batch creates the listener, and its looper then serves every
      // callback added later; later looper arguments are not used.
      if (this.listener == null) {
        // All callbacks for pack pending downloads share one listener.
        StateUpdateListener newListener = new StateUpdateListener(downloadCallback, looper);
        this.packManager.registerListener(newListener);
        // Update the listener state inside the lock for the running download
        this.listener = newListener;
      }
      else {
        // If this download is already running, use the same listener.
        // Update the downloadCallback inside the lock for the running download
        ((StateUpdateListener)this.listener).addCallback(downloadCallback);
      }
      // Fetching a pack that is already pending leaves a single entry, because this is a set.
      this.pendingPacks.add(packName);
      // Trigger download of the pack.
      this.packManager.fetch(Collections.singletonList(packName));
    }
  }

  /**
   * Creates the singleton on first use; the context is used only on that first call, and later
   * calls ignore theirs.
   */
  public static d getInstance2(Context context) {
    if (AssetPackManagerWrapper.instance == null) {
      AssetPackManagerWrapper.instance = new AssetPackManagerWrapper(context);
    }
    return AssetPackManagerWrapper.instance;
  }

  // Registers a listener that reports status updates to the callback.
  @Override
  public final Object a(IAssetPackManagerDownloadStatusCallback downloadCallback) {
    // Register with the android service.
    StateUpdateListener listener = new StateUpdateListener(downloadCallback);
    // This listener is separate from the shared fetch listener and never touches pendingPacks; the
    // caller keeps the returned object to unregister it.
    this.packManager.registerListener(listener);
    return listener;
  }

  // Returns the assets path of the pack, or "" if it has no location.
  @Override
  public final String a(String packName) {
    AssetPackLocation packLocation = this.packManager.getPackLocation(packName);
    return packLocation == null ? "" : packLocation.assetsPath();
  }

  // Asks the user to confirm downloading over mobile data.
  @Override
  public final void a(Activity usersActivity, IAssetPackManagerMobileDataConfirmationCallback dataConfirmationCallback) {
    Task task = this.packManager.showCellularDataConfirmation(usersActivity);
    task.addOnSuccessListener(new MobileDataConfirmationListener(dataConfirmationCallback));
  }

  // Unregisters a listener returned by a(IAssetPackManagerDownloadStatusCallback).
  @Override
  public final void a(Object declaredListener) {
    // Objects of any other type are ignored without error.
    if (declaredListener instanceof StateUpdateListener) {
      this.packManager.unregisterListener((StateUpdateListener)declaredListener);
    }
  }

  // Cancels the downloads of the given packs.
  @Override
  public final void a(String[] names) {
    this.packManager.cancel(Arrays.asList(names));
  }

  // Reports the state of each pack and fetches those still to be downloaded.
  @Override
  public final void a(String[] names, IAssetPackManagerDownloadStatusCallback downloadCallback) {
    for (String name : names)
    {
      // One query per name lets each PackStatesCompleteListener attribute a failure to its own
      // pack.
      Task statesTask = this.packManager.getPackStates(Collections.singletonList(name));
      statesTask.addOnCompleteListener(new PackStatesCompleteListener(downloadCallback, name));
    }
  }

  // Queries the states of the given packs.
  @Override
  public final void a(String[] names, IAssetPackManagerStatusQueryCallback statusCallback) {
    // A single query covers all names, and its listener keeps the names so that errors can be
    // attributed.
    Task statesTask = this.packManager.getPackStates(Arrays.asList(names));
    statesTask.addOnCompleteListener(new StatusQueryCompleteListener(statusCallback, names));
  }

  // Removes the given pack.
  @Override
  public final void b(String packName) {
    this.packManager.removePack(packName);
  }
}
