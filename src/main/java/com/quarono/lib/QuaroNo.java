/*
 * Holds the SDK singleton, its initialization flag and a shared thread pool, and exposes static
 * entry points for link resolution, link creation and device-ID storage. init() stores the API key
 * in shared preferences. It then marks the SDK initialized either at once, when a device ID is
 * already stored, or after a background fetch obtains one. Each asynchronous entry point returns a
 * QuaroNoTask immediately, polls isInitialized() on a pool thread for up to
 * DynamicLink.INIT_TIMEOUT_MS, and then calls LinkApi. QuaroNoTask is a one-shot result holder
 * whose listeners are delivered on the main looper, and most static methods throw
 * IllegalStateException until init() has created the instance.
 */
package com.quarono.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.quarono.lib.network.ChottuApiClient;
import com.quarono.lib.network.LinkApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QuaroNo {
  private static final String TAG = "QuaroNo";

  /**
   * Package-visible so that DynamicLink.Builder can check it; init() creates it once, and this
   * class never sets it back to null.
   */
  static QuaroNo instance;
  private Context context;
  /**
   * Volatile because it is written on pool threads and read by polling loops on other threads.
   */
  private volatile boolean isInitialized = false;
  /**
   * Unbounded cached pool, shared with DynamicLink.Builder.build(); each submitted wait-and-call
   * job occupies its own thread while it sleeps.
   */
  static final ExecutorService executorService = Executors.newCachedThreadPool();

  /**
   * One-shot result holder: the first triggerSuccess or triggerFailure wins and later calls are
   * ignored. Each listener kind has a single slot, so adding another listener replaces the
   * previous one.
   */
  public static class QuaroNoTask<TResult> {

    private final Object lock = new Object();
    /**
     * Guarded by lock and set once, by whichever trigger call runs first.
     */
    private boolean isComplete = false;
    private TResult result = null;
    private Exception exception = null;
    private OnSuccessListener<TResult> successListener;
    private OnFailureListener failureListener;

    /**
     * Always called while holding the lock. Listeners are posted to the main looper, so they run
     * on the UI thread. A listener added after completion fires at once if it is the one for the
     * outcome. Nothing is posted while no instance or context exists.
     */
    private void checkAndTriggerListeners() {
      if (instance == null || instance.context == null) {
        return;
      }
      // A new Handler is built on each call, from the application context's main looper.
      Handler mainHandler = new Handler(instance.context.getMainLooper());
      if (isComplete) {
        if (exception != null && failureListener != null) {
          mainHandler.post(() -> failureListener.onFailure(exception));
        } else if (exception == null && successListener != null) {
          mainHandler.post(() -> successListener.onSuccess(result));
        }
      }
    }

    public QuaroNoTask<TResult> addOnFailureListener(OnFailureListener listener) {
      synchronized (lock) {
        this.failureListener = listener;
        // Fires right away only for a task that has already failed; otherwise the listener is
        // stored and triggerFailure delivers it later.
        if (exception != null) checkAndTriggerListeners();
        return this;
      }
    }

    public QuaroNoTask<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
      synchronized (lock) {
        this.successListener = listener;
        // exception is also null before completion, but checkAndTriggerListeners posts nothing
        // until isComplete is set, so a pending task only stores the listener.
        if (exception == null) checkAndTriggerListeners();
        return this;
      }
    }

    public void triggerFailure(Exception e) {
      synchronized (lock) {
        if (!isComplete) {
          isComplete = true;
          this.exception = e;
          checkAndTriggerListeners();
        }
      }
    }

    public void triggerSuccess(TResult result) {
      synchronized (lock) {
        // A null result is allowed, and the resolution tasks use it to mean that no link was
        // found.
        if (!isComplete) {
          isComplete = true;
          this.result = result;
          checkAndTriggerListeners();
        }
      }
    }
  }

  public static class AppLinkData {
    private final Uri link;
    private final Uri shortLink;

    public AppLinkData(Uri link) {
      // Delegates with an empty parsed URI, so getShortLink() returns a non-null Uri for objects
      // built this way.
      this(link, Uri.parse(""));
    }

    public AppLinkData(Uri link, Uri shortLink) {
      this.link = link;
      this.shortLink = shortLink;
    }

    public Uri getLink() {
      return link;
    }

    public Uri getShortLink() {
      return shortLink;
    }
  }

  public interface OnFailureListener {
    void onFailure(Exception e);
  }

  public interface OnSuccessListener<T> {
    void onSuccess(T data);
  }

  private QuaroNo(Context context) {
    // Stores the application context so that the singleton does not keep an Activity alive.
    this.context = context.getApplicationContext();
  }

  /**
   * getInstance() throws before any builder is made if init() was never called.
   */
  public static DynamicLink.Builder createDynamicLink() {
    QuaroNo instance = getInstance();
    return new DynamicLink.Builder(instance.context);
  }

  public static Context getContext(QuaroNo quaroNo) {
    return quaroNo.context;
  }

  /**
   * Starts a device-ID fetch with the given integrity token without checking whether an ID is
   * already stored.
   */
  public static void retrieveDeviceId(Context context, String integrityToken) {
    startDeviceIdRetrievalProcess(context, integrityToken);
  }

  /**
   * Returns null when init() has not stored a key.
   */
  public static String getApiKey() {
    final QuaroNo instance = getInstance();
    SharedPreferences prefs = instance.context.getSharedPreferences("chottu_prefs", Context.MODE_PRIVATE);
    return prefs.getString("api_key", null);
  }

  /**
   * Uses the intent's data only for ACTION_VIEW intents; any other intent, or a VIEW intent
   * without data, takes the deferred-link path instead.
   */
  public static QuaroNoTask<AppLinkData> getAppLinkData(Intent intent) {
    final QuaroNo instance = getInstance();
    final QuaroNoTask<AppLinkData> task = new QuaroNoTask<>();
    executorService.submit(() -> {
      final long startTime = System.currentTimeMillis();
      try {
        // Wait for SDK to be initialized, with a timeout
        while (!QuaroNo.isInitialized() && (System.currentTimeMillis() - startTime < DynamicLink.INIT_TIMEOUT_MS)) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            task.triggerFailure(new Exception("Initialization wait interrupted", ie));
            return;
          }
        }

        if (!QuaroNo.isInitialized()) {
          task.triggerFailure(new java.util.concurrent.TimeoutException("QuaroNo SDK initialization timed out after " + DynamicLink.INIT_TIMEOUT_MS + "ms"));
          return;
        }

        Uri uri = null;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
          uri = intent.getData();
        }
        // While deferred_check_done is unset, LinkStorage.runDeferredCheck runs and resolution
        // continues with a null URI; once it is set, the task succeeds with null and no resolve
        // call is made.
        if (uri == null) {
          SharedPreferences prefs = instance.context.getSharedPreferences("chottu_prefs", Context.MODE_PRIVATE);
          if (!prefs.getBoolean("deferred_check_done", false)) {
            LinkStorage.runDeferredCheck(instance.context);
          } else {
            // Deferred link is processed once, no uri
            task.triggerSuccess(null);
            return;
          }
        }

        // On the deferred path uri is still null when passed here.
        final ChottuApiClient.ResolveLinkResponse response = LinkApi.resolveLink(instance.context, uri);

        Uri link = null;
        if (response != null && response.destination_url != null) {
          try {
            // A parse failure leaves link null rather than failing the task.
            link = Uri.parse(response.destination_url);
          } catch (Exception ignored) {
          }
        }
        Uri shortLink = null;
        if (response != null && response.short_url != null) {
          try {
            shortLink = Uri.parse(response.short_url);
          } catch (Exception ignored) {
          }
        }
        // Success with null means no destination was resolved; a short URL on its own does not
        // produce AppLinkData.
        if (link != null) {
          task.triggerSuccess(new QuaroNo.AppLinkData(link, shortLink));
        } else {
          task.triggerSuccess(null);
        }
      } catch (Exception e) {
        task.triggerFailure(e);
      }
    });
    return task;
  }

  public static String getDeviceId() {
    QuaroNo instance = getInstance();
    SharedPreferences prefs = instance.context.getSharedPreferences("chottu_prefs", Context.MODE_PRIVATE);
    return prefs.getString("device_id", null);
  }

  /**
   * Checks only that the instance exists; callers that need initialization to be finished poll
   * isInitialized() instead.
   */
  private static QuaroNo getInstance() {
    if (instance == null) {
      throw new IllegalStateException("QuaroNo must be initialized first. " +
          "Call QuaroNo.init(context, apiKey) in your Application class.");
    }
    return instance;
  }

  /**
   * Synchronized so concurrent calls create only one instance. A later call made before
   * initialization finishes reuses the first instance and its context, but overwrites the stored
   * API key and starts another retrieval.
   */
  public static synchronized void init(Context context, String apiKey) {
    if (instance != null && instance.isInitialized) {
      return;
    }

    if (instance == null) {
      instance = new QuaroNo(context);
    }
    Context appContext = instance.context;

    SharedPreferences prefs = appContext.getSharedPreferences("chottu_prefs", Context.MODE_PRIVATE);
    // apply() updates the in-memory preferences at once and writes to disk later, so getApiKey()
    // sees the new key immediately.
    prefs.edit().putString("api_key", apiKey).apply();
    String storedDeviceId = prefs.getString("device_id", null);

    // If device ID is already available, initialization is complete.
    if (storedDeviceId != null && !storedDeviceId.isEmpty()) {
        // Registration runs in the background and the flag is set without waiting for it, so
        // polling callers continue at once.
        executorService.submit(() -> LinkApi.registerDevice(appContext));
        instance.isInitialized = true;
        return;
    }

    // Otherwise, start the asynchronous process.
    DeviceIdRetriever deviceIdRetriever = new DeviceIdRetriever();
    try {
      // On this path, completion depends on DeviceIdCallback; init() itself does not set the flag
      // here.
      deviceIdRetriever.retrieve(appContext, new DeviceIdCallback(appContext));
    } catch (Exception e) {
      // A synchronous failure from the retriever falls back to fetching without an integrity
      // token.
      startDeviceIdRetrievalProcess(appContext, null);
    }
  }

  public static boolean isInitialized() {
    // Also false before init() has ever run, so polling loops keep waiting instead of throwing.
    return instance != null && instance.isInitialized;
  }

  public static void removeDeviceId() {
    QuaroNo instance = getInstance();
    LinkStorage.clearDeviceId(instance.context);
  }

  private static void startDeviceIdRetrievalProcess(Context context, String integrityToken) {
    executorService.submit(() -> {
      try {
        // The ID is stored and the device registered before the flag changes, so code waiting on
        // isInitialized() can already read the stored ID.
        String fetchedDeviceId = LinkApi.fetchDeviceId(context, integrityToken);
        if (fetchedDeviceId != null && !fetchedDeviceId.isEmpty()) {
          LinkStorage.storeDeviceId(context, fetchedDeviceId);
          LinkApi.registerDevice(context);
          instance.isInitialized = true;
        }
      } catch (Exception e) {
        // Failures are swallowed; the SDK simply stays uninitialized
      }
    });
  }

  /**
   * Overwrites the stored ID without registering again or touching the initialized flag.
   */
  public static void updateDeviceId(String deviceId) {
    final QuaroNo instance = getInstance();
    LinkStorage.storeDeviceId(instance.context, deviceId);
  }

  /**
   * Same wait-and-resolve flow as getAppLinkData, but it resolves the given URI directly, even
   * when that URI is null, with no deferred-link check.
   */
  public static QuaroNoTask<AppLinkData> getAppLinkDataFromUri(Uri uri) {
    final QuaroNo instance = getInstance();
    final QuaroNoTask<AppLinkData> task = new QuaroNoTask<>();
    executorService.submit(() -> {
      final long startTime = System.currentTimeMillis();
      try {
        while (!QuaroNo.isInitialized() && (System.currentTimeMillis() - startTime < DynamicLink.INIT_TIMEOUT_MS)) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            task.triggerFailure(new Exception("Initialization wait interrupted", ie));
            return;
          }
        }

        if (!QuaroNo.isInitialized()) {
          task.triggerFailure(new java.util.concurrent.TimeoutException("QuaroNo SDK initialization timed out after " + DynamicLink.INIT_TIMEOUT_MS + "ms"));
          return;
        }

        final ChottuApiClient.ResolveLinkResponse response = LinkApi.resolveLink(instance.context, uri);

        Uri destUri = null;
        if (response != null && response.destination_url != null) {
          try {
            destUri = Uri.parse(response.destination_url);
          } catch (Exception ignored) {}
        }

        Uri shortLink = null;
        if (response != null && response.short_url != null) {
          try {
            shortLink = Uri.parse(response.short_url);
          } catch (Exception ignored) {}
        }

        if (destUri != null) {
          task.triggerSuccess(new AppLinkData(destUri, shortLink));
        } else {
          task.triggerSuccess(null);
        }
      } catch (Exception e) {
        task.triggerFailure(e);
      }
    });
    return task;
  }
}
