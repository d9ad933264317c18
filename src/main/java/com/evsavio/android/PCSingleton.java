/*
 * Creates and holds one process-wide SDK object that tracks the user's opt-in decision,
 * device-user key, pending rewards, purchased-product quantities and notification state. It keeps
 * that state in shared preferences and syncs it with a remote API. Initialization must run on the
 * main thread: it builds the Configuration, creates the instance, hands it to the main-thread
 * handler, and then loads stored state on the single background state thread owned by
 * StateAccessCoordinator. Each ApiRequest captures a version snapshot, so a response is applied
 * only if no opt-in change has bumped the version since the request was created. Background
 * operations go through OperationQueue under fixed names, and a daemon Timer repeats whichever
 * sync tasks scheduleTimerTasks picks for the current opt-in and key state. Opting out clears
 * in-memory device-user data and wipes the stored data except a few device-level keys.
 */
package com.evsavio.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavio.android.api.ApiRequestExecutor;
import com.evsavio.android.api.AsyncApiRequestExecutor;
import com.evsavio.android.api.ExceptionHandler;
import com.evsavio.android.api.JsonResponseHandler;
import com.evsavio.android.content.ContentUtils;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.http.AsyncHttpRequestService;
import com.evsavio.android.http.HttpUtils;
import com.evsavio.android.net.NetUtils;
import com.evsavio.android.net.UriUtils;
import com.evsavio.android.optin.MutableOptInState;
import com.evsavio.android.optin.OptIn;
import com.evsavio.android.optin.OptInResponse;
import com.evsavio.android.optin.OptInState;
import com.evsavio.android.optin.WebViewOptIn;
import com.evsavio.android.rewards.NotificationActivity;
import com.evsavio.android.rewards.ShopActivity;
import com.evsavio.android.util.ArgumentUtils;
import com.evsavio.android.util.ClassNamePatternExceptionFilter;
import com.evsavio.android.util.ExceptionFilter;
import com.evsavio.android.util.ExceptionLoggingRunnable;
import com.evsavio.android.util.ExceptionLoggingTimerTask;
import com.evsavio.android.util.ExceptionUtils;
import com.evsavio.android.util.OperationQueue;
import com.evsavio.android.util.PeriodicTask;
import com.evsavio.android.util.SdkThreadExceptionHandler;
import com.evsavio.android.util.ThreadUtils;
import com.evsavio.android.webkit.WebViewUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The starting point for integrating EvsaVio into an Android application.
 */
public class PCSingleton {
    /**
     * Published only after startup has queued its state-thread work, and volatile so getInstance
     * and awaitInstance see the fully built object without locking. The shown code assigns it only
     * once and never sets it back to null.
     */
    private static volatile PCSingleton instance;

    public static final String SDK_VERSION = "6.0.6";

    /***********************************************************************************************
     * State held by the singleton instance
     **********************************************************************************************/

    private static final ExceptionFilter exceptionFilter =
            new ClassNamePatternExceptionFilter(Pattern.compile("\\Acom\\.evsavio\\."));

    /**
     * Reward ID to an amount granted locally but not yet acknowledged by the rewards endpoint.
     * Entries are only added or adjusted in place through adjustPendingRewards, so an acknowledged
     * reward can linger with amount zero; getPendingRewards filters those out. The whole map is
     * cleared when the user opts out.
     */
    final ConcurrentHashMap<String, AtomicInteger> pendingRewardAmounts =
            new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Elapsed-realtime stamps of the last successful product-transaction, package-data and
     * settings fetches. Long.MIN_VALUE stands for never, and writing it back forces the next
     * periodic check to run. They are volatile because response handlers set them and timer and
     * state threads read them.
     */
    volatile long lastTransactionUpdate = Long.MIN_VALUE;
    volatile long lastPackageDataSend = Long.MIN_VALUE;
    volatile long lastSettingsUpdate = Long.MIN_VALUE;
    long lastOptInDialogUpdate = Long.MIN_VALUE;
    /**
     * Minimum gap in milliseconds between opt-in dialog fetches, starting at 24 hours (86400000).
     * DeviceUserKeyHandler replaces it from the dialogRequestDelay response field and maps any
     * value below 1 to Long.MAX_VALUE, so unforced fetches stop.
     */
    long optInDialogDelay = 86400000;  // 24 hours
    /**
     * Elapsed-realtime stamps of the last opt-in display and dismissal in this process.
     * enqueueOptInDialogUpdate reports seconds-since values only when a stamp is above -1, so the
     * Long.MIN_VALUE start suppresses them until an event happens.
     */
    volatile long lastOptInDisplay = Long.MIN_VALUE;
    volatile long lastOptInDismissal = Long.MIN_VALUE;
    /**
     * True between the display and the close of an opt-in notification. While it is set,
     * canShowNotification returns false and updateOptInDialog does nothing.
     */
    volatile boolean optInNotificationShowing;

    /**
     * In-memory mirror of the purchased quantity per SKU, filled from preferences or from the
     * product transaction manager. storeQuantities overwrites entries but never removes them; only
     * an opt-out clears the map.
     */
    private final ConcurrentHashMap<String, Integer> quantityPurchasedBySku =
            new ConcurrentHashMap<String, Integer>();
    /**
     * Whether a full transaction download has completed for the current device user. While it is
     * false, the next vouchers request asks for acknowledged=all instead of flushing
     * acknowledgements. markProductTransactionsInitialized persists the flag, and an opt-out
     * resets it.
     */
    private boolean productTransactionsInitialized;
    /**
     * Set while an AcknowledgeTask is scheduled or in flight, so sendPendingAcknowledgements
     * starts at most one at a time. The task's completion callback clears it.
     */
    final AtomicBoolean productTransactionsSending = new AtomicBoolean();
    /**
     * Transaction IDs waiting to be acknowledged with a PUT to the vouchers endpoint. The map is
     * used as a concurrent set; its Boolean values carry no meaning.
     */
    final ConcurrentHashMap<String, Boolean> pendingAcknowledgements =
            new ConcurrentHashMap<String, Boolean>();
    /**
     * Transaction IDs the server has already acknowledged, checked so that
     * acknowledgeProductTransactions does not queue them again.
     */
    final ConcurrentHashMap<String, Boolean> acknowledgedTransactions =
            new ConcurrentHashMap<String, Boolean>();

    /**
     * Guards the notification fields below. Every read and write of them goes through this
     * monitor, including the initial values set in the constructor.
     */
    private final Object lock = new Object();
    /**
     * HTTP URL of the notification waiting to be shown, or null. Only setPendingNotificationUrl
     * and replacePendingNotificationUrl change it; both validate the URL, then persist and preload
     * it when it changes.
     */
    String pendingNotificationUrl;
    /**
     * Elapsed-realtime stamp of the last notification-info fetch. Long.MIN_VALUE lets the next
     * updateNotificationInfo run at once.
     */
    long notificationUpdateTime;
    /**
     * Elapsed-realtime stamps of the last cancel and the last close. isNotificationRateLimited
     * compares them with the two minimum delays declared next.
     */
    long lastNotificationCancel;
    long lastNotificationClose;
    /**
     * Minimum delays in milliseconds after a cancel and after a close before another notification
     * may be shown. The constructor sets the defaults, and preferences or the notifications
     * response may replace them.
     */
    long minDelayAfterCancel;
    long minDelayAfterClose;
    /**
     * Sent to the notification activity as the dimmerColor extra; null means no color is known,
     * and the extra is then left out.
     */
    private Integer notificationDimmerColor;

    /**
     * Number of WebViews the host app reports as in the foreground. preloadUrl does nothing while
     * this is above zero, so increments and decrements must be paired.
     */
    private final AtomicInteger foregroundWebViewCount = new AtomicInteger();
    /**
     * Passed to WebView activities as hardwareAccelerationEnabled. It is loaded from preferences
     * with a default of true only on API level 16, and persisted whenever the setter changes it.
     */
    private volatile boolean webViewHardwareAccelerationEnabled;
    /**
     * Three states: null means neither preferences nor the settings endpoint has supplied a value
     * yet. While it is null, NotificationActivity intents are withheld and settings are fetched
     * every 10 minutes instead of every 24 hours.
     */
    final AtomicReference<Boolean> infiniteWaitWorkaround = new AtomicReference<Boolean>();

    /***********************************************************************************************
     * Collaborators
     **********************************************************************************************/

    final Context context;
    /**
     * Parcelable, so saveState can put it in a Bundle and initialize(Context, Bundle) can restore
     * it.
     */
    final Configuration configuration;

    /**
     * Stored under the optInState key of the SDK preferences file, one of the three keys
     * deleteAllState keeps. OptInChangeListener observes its changes.
     */
    final MutableOptInState optInState;

    /**
     * Runs API requests and reports to the response, exception and completion callbacks passed to
     * submitRequest.
     */
    private final ApiRequestExecutor apiRequestExecutor;

    /**
     * Records product transactions and their per-SKU totals. Its maximum transaction ID tells
     * whether the copy kept in preferences is current.
     */
    private final ProductTransactionManager productTransactionManager;
    private final PeriodicTask dailyGiftTask;
    private final PeriodicTask flushRequestsTask;

    /**
     * Handler bound to the main thread.
     */
    private final Handler handler;

    /**
     * Daemon timer shared by every periodic task and by the delayed AcknowledgeTask. A
     * java.util.Timer runs all of its tasks one after another on one thread.
     */
    private final Timer timer;

    /**
     * Opened on first use by getSharedPreferences; volatile so a reference set on one thread is
     * seen by the others.
     */
    private volatile SharedPreferences sharedPreferences;

    /**
     * Key that identifies the opted-in device user, or null. applyDeviceUserKey refuses a non-null
     * value unless the user has opted in, so a non-null key implies opt-in at the moment it was
     * set.
     */
    private volatile String deviceUserKey;

    /**
     * Registered while a device-user key exists and unregistered when the key becomes null, so
     * forced transaction syncs only arrive for an identified user.
     */
    private BroadcastReceiver productTransactionReceiver;

    /**
     * Serializes state changes on a single background thread and versions the opt-in dependent
     * state.
     */
    final StateAccessCoordinator stateCoordinator;

    /**
     * Keeps at most one pending instance of each named background operation.
     */
    final OperationQueue operationQueue;

    /**
     * The currently scheduled periodic timer tasks.
     */
    private List<TimerTask> timerTasks;

    static {
        assert !"com.evsavio.android.Preferences".equals("PCPrefs") :
            "SharedPreferences instance with name [PCPrefs] has been deprecated";
    }

    /**
     * Key that is skipped when loading persisted pending rewards.
     */
    static final String emptyString = new String();

    /***********************************************************************************************
     * Static Methods
     **********************************************************************************************/

    /**
     * Returns the SDK instance if it has already been initialized for the process. This method may
     * return {@code null} if no such instance exists. Use {@link #awaitInstance()} to block until
     * the instance has been initialized.
     * <p>
     * Once initialized, the SDK instance will never "uninitialize".
     */
    public static PCSingleton getInstance() {
        return instance;
    }

    /**
     * Blocks until the SDK instance has been initialized and returns it.
     */
    public static PCSingleton awaitInstance() throws InterruptedException {
        // The unsynchronized check returns at once after initialization. Otherwise the thread
        // waits on the class monitor, which initializeInstance notifies right after publishing.
        // The loop checks again because wait can return without a notification.
        if (instance == null) {
            synchronized (PCSingleton.class) {
                while (instance == null) {
                    PCSingleton.class.wait();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize the SDK for use.  This method should be called as early in program execution as
     * possible.
     *
     * @param context The context (such as an Activity or Service instance)
     * @param appId The ID assigned to this application by EvsaVio
     * @param testMode If true, the SDK uses the sandbox API.
     * Test mode can only be enabled for debug builds of the host app.
     */
    public static void initialize(final Context context, final String appId,
            final boolean testMode) {
        // The provider defers building the configuration, so the configuration, and the test-mode
        // check, are only created when no instance exists yet. Later calls ignore appId and
        // testMode.
        initializeInstance(context, new Configuration.ConfigurationProvider() {
            public Configuration provide() {
                final Configuration configuration = Configuration.create(context, appId);
                if (testMode) {
                    // The exception escapes provide and then initializeInstance before any
                    // instance is created, so a rejected call leaves the SDK uninitialized.
                    if (!ContextUtils.isDebugBuild(context)) {
                        throw new IllegalArgumentException(
                                "Test mode cannot be enabled for production releases");
                    }
                    configuration.setSandboxMode(true);
                }
                return configuration;
            }
        });
    }

    /**
     * Initialize the SDK for use from the state of a previous instance in the process.
     *
     * @param state the Bundle instance returned by a previous invocation of the SDK's
     * {@link #saveState()} method.
     */
    public static void initialize(final Context context, Bundle state) {
        initializeInstance(context, new BundleProvider(state));
    }

    /**
     * Restores the Configuration that saveState stored in the bundle under the config key.
     */
    static class BundleProvider implements Configuration.ConfigurationProvider {
        private final Bundle state;

        BundleProvider(Bundle state) {
            // Checked here, so a null bundle fails before initializeInstance runs.
            if (state == null) throw new NullPointerException("state cannot be null");
            this.state = state;
        }

        @Override
        public Configuration provide() {
            // Sets the SDK's class loader on the bundle so unparceling can find the Configuration
            // class through its CREATOR.
            state.setClassLoader(Configuration.class.getClassLoader());
            return state.getParcelable("config");
        }
    }

    /**
     * Creates the singleton instance if it does not exist yet, then runs the initial tasks.
     */
    static void initializeInstance(Context context, Configuration.ConfigurationProvider provider) {
        // The unlocked null check and the MainThreadHandler built in the constructor both rely on
        // this. Only the main thread creates the instance, and a Handler made with the no-argument
        // constructor binds to the looper of the thread that creates it.
        ThreadUtils.assertExecutingOnMainThread();
        if (instance == null) {
            Configuration configuration = provider.provide();
            PCSingleton singleton = new PCSingleton(context, configuration);
            // startup runs before the instance is published. The handler has therefore been sent
            // this instance, and the state-loading task is already queued, before getInstance can
            // return it.
            singleton.startup();
            instance = singleton;
            // Wakes threads blocked in awaitInstance; notifyAll must hold the same class monitor
            // they wait on.
            synchronized (PCSingleton.class) {
                PCSingleton.class.notifyAll();
            }
        }
        // Runs on every initialize call, not only the first, so each call checks the daily-gift
        // period and records a session start.
        instance.runInitialTasks();
    }

    /**
     * Records an exception with the SDK instance in the current process. If this is called before
     * SDK initialization, the exception will not be recorded.
     *
     * @param exception the exception to record
     * @param fatal whether the exception represents a condition from which the application cannot
     * recover
     * @param blocking whether the data for this exception should be submitted directly instead of
     * being queued for later transmission
     * @see #recordException(Throwable, boolean, boolean)
     */
    public static void staticRecordException(Throwable exception, boolean fatal, boolean blocking) {
        final PCSingleton instance = getInstance();
        if (instance == null) {
            return;
        }
        instance.recordException(exception, fatal, blocking);
    }

    /**
     * Records an event with the SDK in the current process. If this is called before SDK
     * initialization, the event will not be recorded.
     *
     * @param message a string that describes this event
     * @param data additional information to include with the event
     * @return {@code true} if the event could be submitted or queued
     * @see #staticRecordEvent(String, JSONObject, boolean)
     */
    public static boolean staticRecordEvent(String message, JSONObject data) {
        return staticRecordEvent(message, data, false);
    }

    /**
     * Records an event with the SDK in the current process. If this is called before SDK
     * initialization, the event will not be recorded.
     *
     * @param message a string that describes this event
     * @param data additional information to include with the event
     * @param blocking whether the event should be submitted directly instead of being queued for
     * later transmission
     * @return {@code true} if the event could be submitted or queued
     * @see #recordEvent(String, JSONObject, boolean)
     */
    public static boolean staticRecordEvent(String message, JSONObject data, boolean blocking) {
        final PCSingleton instance = getInstance();
        if (instance == null) {
            return false;
        }
        return instance.recordEvent(message, data, blocking);
    }

    /***********************************************************************************************
     * Instance-scoped constructors (and related methods) and state handling
     **********************************************************************************************/

    PCSingleton(Context context, Configuration configuration) {
        // Null collaborators select the defaults in the full constructor, so a caller can pass a
        // replacement for any one of them.
        this(context, configuration, null, null, null, null, null);
    }

    PCSingleton(Context context, Configuration configuration,
                MainThreadHandler handler,
                StateAccessCoordinator stateCoordinator,
                ApiRequestExecutor apiRequestExecutor,
                ProductTransactionManager productTransactionManager,
                Timer timer) {
        // protect from activity lifecycles by keeping an application-scoped context
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        // MainThreadHandler uses the looper of the thread that constructs it, which
        // initializeInstance asserts is the main thread.
        this.handler = (handler != null) ? handler : new MainThreadHandler();
        this.stateCoordinator = (stateCoordinator != null)
                ? stateCoordinator : new StateAccessCoordinator();

        // Backed by the same preferences file that getSharedPreferences opens, under one key.
        optInState = new MutableOptInState(
                this.context, "com.evsavio.android.Preferences", "optInState");

        // The initial values are written under the lock, so any thread that later reads them under
        // the same lock sees them.
        synchronized (lock) {
            notificationUpdateTime = Long.MIN_VALUE;
            lastNotificationCancel = Long.MIN_VALUE;
            lastNotificationClose = Long.MIN_VALUE;
            // Defaults are 5 minutes after a cancel and 30 seconds after a close. The loadMinDelay
            // methods and the notifications response can replace them.
            minDelayAfterCancel   = 300000;  // 5 minutes
            minDelayAfterClose    = 30000;  // 30 seconds
        }
        // Keeps one pending instance per operation name; the debug flag only controls logging.
        operationQueue = new OperationQueue(configuration.isDebugEnabled());
        this.apiRequestExecutor = (apiRequestExecutor != null) ? apiRequestExecutor
                : new AsyncApiRequestExecutor(configuration.isDebugEnabled());

        this.productTransactionManager = (productTransactionManager != null)
                ? productTransactionManager
                : new ProductTransactionManagerImpl(this.context);

        this.timer = (timer != null) ? timer : new Timer("PCSingleton.Timer", true);

        // Grants one daily reward through grantReward, with a one-hour period measured on the boot
        // clock. runInitialTasks asks it to run, if due, on every initialize call.
        dailyGiftTask = new PeriodicTask("PCSingleton.DailyGiftTask", new Runnable() {
            public void run() {
                grantReward("daily", 1);
            }
        }, new PeriodicTask.SystemBootClock(), 3600000L, Long.MIN_VALUE); // 1 hour

        // submitRequest asks this task to run, if due, after each submission. Its one-minute
        // period limits how often API traffic starts the request-queue service.
        flushRequestsTask = new PeriodicTask("PCSingleton.FlushAsyncRequestsTask", new Runnable() {
            @Override
            public void run() {
                requestProcessQueue();
            }
        }, new PeriodicTask.SystemBootClock(), 1000 * 60, Long.MIN_VALUE); // 1 minute
    }

    /**
     * Registers the main thread exception handler, hands this instance to the main thread handler
     * and loads the persisted state on the state thread.
     */
    void startup() {
        // Order matters. The handler gets this instance before any notification check can be
        // posted. The three loading steps then run in sequence on the single state thread, opt-in
        // state first because loading device-user state depends on it.
        SdkThreadExceptionHandler.addToMainThread();
        // Message 1 stores this instance in the handler; a message 2 check handled earlier finds
        // no instance and does nothing.
        handler.sendMessage(handler.obtainMessage(1, this));
        runOnStateThread(new Runnable() {
            public void run() {
                initOptInState();
                initNotificationState();
                // Runs on the state thread because it reads preferences and starts a service;
                // sendInitialHeartbeat asserts that it is on a background thread.
                sendInitialHeartbeat();
            }
        });
    }

    /**
     * The daily-gift check runs first, then a session start is queued on the state thread behind
     * the loading task that startup queued.
     */
    private void runInitialTasks() {
        dailyGiftTask.runIfDue(true);
        sendSessionStart();
    }

    /**
     * Queues the first-initialization event once; the flag is persisted after the request has been
     * handed to the request service.
     */
    private void sendInitialHeartbeat() {
        // The flag is written only after the intent has gone to startService, so a request that
        // fails to build is tried again at the next startup. The request is anonymous and needs no
        // opt-in.
        ThreadUtils.assertExecutingOnBackgroundThread();
        SharedPreferences prefs = getSharedPreferences();
        if (prefs.getBoolean("initialHeartbeatSent", false)) {
            return;
        }
        ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.POST,
                configuration.getLoggingURL(),
                ApiRequest.IdentificationLevel.ANONYMOUS);
        request.setParamsProvider(buildEventParams("FIRST_SDK_INITIALIZATION", null));
        HttpUriRequest httpRequest = request.build();
        if (httpRequest == null) {
            return;
        }
        // Handed to the async HTTP service like other non-blocking events, instead of being sent
        // directly.
        context.startService(AsyncHttpRequestService.createIntentForRequest(context, httpRequest));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("initialHeartbeatSent", true);
        editor.commit();
    }

    /**
     * The timestamp is taken on the calling thread, before the state-thread task runs, so it
     * records when initialize was called.
     */
    private void sendSessionStart() {
        final long timestamp = System.currentTimeMillis();
        runOnStateThread(new Runnable() {
            public void run() {
                final ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.POST,
                        configuration.getSessionsURL(),
                        ApiRequest.IdentificationLevel.DEVICE_USER);
                // DEVICE_USER level: without opt-in and a device-user key, no session start is
                // sent or queued.
                if (!request.isAllowed()) return;
                // on network failure, queue the session start for later transmission
                ExceptionHandler exceptionHandler = new ExceptionHandler() {
                    public void handleException(Exception exception) {
                        // Only network failures are retried; any other exception drops the session
                        // start.
                        if (!(exception instanceof IOException)) return;
                        // The retry installs a params provider so the queued request carries the
                        // original timestamp. The identification parameters are added again when
                        // build runs.
                        request.setParamsProvider(new ApiRequest.ParamsProvider() {
                            public List<NameValuePair> getParams() {
                                List<NameValuePair> params = new LinkedList<NameValuePair>();
                                params.add(new BasicNameValuePair("timestamp", Long.toString(timestamp)));
                                return params;
                            }
                        });
                        HttpUriRequest httpRequest = request.build();
                        if (httpRequest != null) {
                            context.startService(AsyncHttpRequestService.createIntentForRequest(
                                    context, httpRequest));
                        }
                    }
                };
                // Neither a response handler nor a completion callback is passed, because only
                // delivery matters and nothing waits on this request.
                submitRequest(request, null, exceptionHandler, null);
            }
        });
    }


    /**
     * tryRun makes this a one-time step per process. After the task returns, OPT_IN is marked
     * held, which releases threads waiting in awaitState(OPT_IN).
     */
    void initOptInState() {
        stateCoordinator.tryRun(StateAccessCoordinator.StateKey.OPT_IN, new Runnable() {
            @Override
            public void run() {
                // The listener is registered before the stored state is loaded, so later response
                // changes reach applyOptInChange.
                optInState.registerChangeListener(new OptInChangeListener());
                try {
                    optInState.initialize();
                } catch (IOException e) {
                    Log.e("EvsaVio", "Error initializing opt-in state", e);
                }
                // For an opted-in user, timers are scheduled through the key-change path:
                // loadDeviceUserState applies the stored key, and that change calls
                // scheduleTimerTasks. Without a stored key, only the repeating key request is
                // scheduled here; the regular timers follow once a key arrives.
                if (optInState.getHasOptedIn()) {
                    loadDeviceUserState();
                    if (getDeviceUserKey() == null) {
                        scheduleDeviceUserKeyRequest();
                    }
                } else {
                    // Not opted in: schedules the two shared tasks and the opt-in dialog poll.
                    scheduleTimerTasks();
                }
                // Launch counters advance only after a first display or dismissal; the dialog
                // request reports them together with those counts.
                if (optInState.getDisplayCount() > 0) {
                    optInState.incrementLaunchesSinceLastDisplay();
                }
                if (optInState.getDismissalCount() > 0) {
                    optInState.incrementLaunchesSinceLastDismissal();
                }
            }
        });
    }

    /**
     * Runs on the state thread during startup. Each loader keeps the built-in value when its key
     * is absent. The dimmer-color and workaround loaders also keep a value that a server response
     * set before the load.
     */
    void initNotificationState() {
        boolean debugEnabled = configuration.isDebugEnabled();
        if (debugEnabled) {
            Log.d("EvsaVio", "Initializing notification state");
        }
        SharedPreferences prefs = getSharedPreferences();
        loadInfiniteWaitWorkaround(prefs);
        loadWebViewAcceleration(prefs);
        loadMinDelayAfterClose(prefs);
        loadMinDelayAfterCancel(prefs);
        loadNotificationDimmerColor(prefs);
        loadPendingNotificationUrl(prefs);
        if (debugEnabled) {
            Log.d("EvsaVio", "Notification state initialized");
        }
    }

    /**
     * Loads device-user state that has already been committed
     */
    void loadDeviceUserState() {
        // Called only from initOptInState for an opted-in user. The key is applied first, which
        // registers the transaction receiver and schedules the opted-in timers. Pending rewards
        // are then added, and purchase quantities are restored, or rebuilt from the transaction
        // manager when the stored copy is stale.
        boolean debugEnabled = configuration.isDebugEnabled();
        if (debugEnabled) {
            Log.d("EvsaVio", "Loading device-user state");
        }

        SharedPreferences prefs = getSharedPreferences();
        try {
            loadDeviceUserKey(prefs);
            loadPendingRewards(prefs);
            // false means the stored quantities do not match the manager's latest transaction, so
            // they are recomputed from the manager and written back.
            if (!loadProductTransactions(prefs)) {
                saveProductTransactionsPrefs();
            }
        } catch (JSONException e) {
            Log.e("EvsaVio", "Error initializing device-user state", e);
        }
        productTransactionsInitialized = prefs.getBoolean(
                "productTransactionsInitialized", false);
        if (debugEnabled) {
            Log.d("EvsaVio", "Device-user state loaded");
        }
    }

    /**
     * Returns the saved state for this instance of the SDK.
     *
     * @see #initialize(Context, Bundle)
     */
    public Bundle saveState() {
        // Only the configuration is saved; the next initialize reloads everything else from
        // preferences.
        Bundle state = new Bundle();
        state.putParcelable("config", configuration);
        return state;
    }

    /**
     * Runs on opt-out after the in-memory state has been cleared. The skipped keys survive because
     * they hold the opt-in decision and device-level WebView flags, not device-user data.
     */
    void deleteAllState() {
        Set<String> skippedKeys = new HashSet<String>(Arrays.asList(
                "optInState",
                "webViewCallbackProxyInfiniteWaitWorkaroundEnabled",
                "webViewHardwareAccelerationEnabled"));

        // Clear the deprecated preferences file
        context.getSharedPreferences("PCPrefs",
                Context.MODE_PRIVATE).edit().clear().commit();

        // Keys are collected from getAll and removed through one editor, committed once.
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (!skippedKeys.contains(key)) {
                editor.remove(key);
            }
        }
        editor.commit();

        // Queued HTTP requests and the transaction database are cleared through the services that
        // own them.
        deleteRequestQueue();
        productTransactionManager.deleteDatabase();
    }

    /***********************************************************************************************
     * State persistence methods
     **********************************************************************************************/

    /**
     * Applies the persisted device-user key if no key has been set yet.
     */
    void loadDeviceUserKey(SharedPreferences prefs) {
        // A key already in memory, for example one set by a server response that arrived first,
        // wins over the stored one.
        String deviceKey = prefs.getString("deviceUserKey", null);
        if ((deviceKey != null) && (deviceUserKey == null)) {
            applyDeviceUserKey(deviceKey);
        }
    }

    /**
     * A null key removes the entry, so an opted-out device keeps no stale key.
     */
    void saveDeviceUserKey(SharedPreferences.Editor editor) {
        final String key = deviceUserKey;
        if (key == null) {
            editor.remove("deviceUserKey");
        } else {
            editor.putString("deviceUserKey", key);
        }
        // Every save method leaves the final write to ContentUtils; callers only fill in the
        // editor.
        ContentUtils.writeSharedPreferences(editor);
    }

    /**
     * With the key absent, the flag is enabled only on API level 16; a device on level 19, for
     * example, defaults to false.
     */
    void loadWebViewAcceleration(SharedPreferences prefs) {
        // Enabled by default only on API level 16.
        webViewHardwareAccelerationEnabled = prefs.getBoolean(
                "webViewHardwareAccelerationEnabled",
                (Build.VERSION.SDK_INT == 16));
    }

    void saveWebViewAcceleration(SharedPreferences.Editor editor) {
        editor.putBoolean("webViewHardwareAccelerationEnabled",
                webViewHardwareAccelerationEnabled);
        ContentUtils.writeSharedPreferences(editor);
    }

    void loadInfiniteWaitWorkaround(SharedPreferences prefs) {
        // Leaves the reference null when the key is absent, so the value stays unknown.
        // compareAndSet keeps any value a settings response set before this load.
        if (prefs.contains("webViewCallbackProxyInfiniteWaitWorkaroundEnabled")) {
            boolean enabled = prefs.getBoolean("webViewCallbackProxyInfiniteWaitWorkaroundEnabled",
                    false /* default doesn't matter */);
            infiniteWaitWorkaround.compareAndSet(null, enabled);
        }
    }

    void saveInfiniteWaitWorkaround(SharedPreferences.Editor editor) {
        Boolean enabled = infiniteWaitWorkaround.get();
        // An unknown value is never written, so the stored key stays absent or keeps its last
        // value.
        if (enabled != null) {
            editor.putBoolean("webViewCallbackProxyInfiniteWaitWorkaroundEnabled", enabled);
            ContentUtils.writeSharedPreferences(editor);
        }
    }

    /**
     * Compares the current max transaction ID with the persisted one; if they match, applies the
     * persisted quantities to our map.
     *
     * @return whether the persisted data was up to date
     */
    boolean loadProductTransactions(SharedPreferences prefs) throws JSONException {
        // Trace: a manager maximum of 42 and a stored 42 restore the stored quantities and return
        // true. Both at -1 (no transactions, nothing stored; -1 is the getLong default for an
        // absent key) also return true with nothing applied. A manager 43 against a stored 42
        // returns false, so the caller rebuilds.
        long maxTransactionId = productTransactionManager.getMaxTransactionId();
        if (maxTransactionId == prefs.getLong(
                "productQuantityBySkuMaxTxnId", -1)) {
            if (maxTransactionId != -1) {
                String entries = prefs.getString("productQuantityBySku", null);
                if (entries == null) {
                    Log.w("EvsaVio", "Potential data inconsistency: preferences returned " +
                            "maxProductTransactionId [" + maxTransactionId + "] with null " +
                            "productQuantityBySku");
                } else {
                    storeQuantities(jsonToQuantities(new JSONObject(entries)));
                }
            }
            return true;
        }
        return false;
    }

    /** Saves all product transaction prefs */
    private final void saveProductTransactionsPrefs() {
        // Recomputes the quantities from the transaction manager and writes them through a new
        // editor.
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        saveProductTransactions(editor);
    }

    /** Persists the quantities recorded by the product transaction manager. */
    void saveProductTransactions(SharedPreferences.Editor editor) {
        // The maximum ID is written even when there are no quantities, so the next load sees a
        // current copy. The manager's quantities also refresh the in-memory map before being
        // stored as a JSON object string.
        long maxTransactionId = productTransactionManager.getMaxTransactionId();
        Map<String, Integer> quantityBySku = productTransactionManager.getQuantityPurchasedBySku();
        editor.putLong("productQuantityBySkuMaxTxnId", maxTransactionId);
        if ((quantityBySku == null) || quantityBySku.isEmpty()) {
            editor.remove("productQuantityBySku");
        } else {
            storeQuantities(quantityBySku);
            editor.putString("productQuantityBySku",
                    quantitiesToJson(quantityBySku).toString());
        }
        ContentUtils.writeSharedPreferences(editor);
    }

    /**
     * Overwrites per-SKU values; SKUs missing from the argument keep their previous value.
     */
    void storeQuantities(Map<String, Integer> quantityBySku) {
        for (Map.Entry<String, Integer> entry : quantityBySku.entrySet()) {
            quantityPurchasedBySku.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Loads persisted pending rewards
     */
    void loadPendingRewards(SharedPreferences prefs) throws JSONException {
        // Amounts are added through adjustPendingRewards rather than assigned, so rewards already
        // in memory are kept: 1 in memory plus a stored 2 gives 3. Stored amounts are positive
        // because savePendingRewards writes only positive ones; a zero would throw in
        // adjustPendingRewards.
        String pendingRewardsJson = prefs.getString("pendingRewardsById", null);
        if (pendingRewardsJson == null) {
            return;
        }
        JSONObject pendingRewards = new JSONObject(pendingRewardsJson);

        @SuppressWarnings("unchecked")
        Iterator<String> i = pendingRewards.keys();
        while (i.hasNext()) {
            String key = i.next();
            if (key.equals(emptyString)) {
                continue;
            }
            adjustPendingRewards(key, pendingRewards.getInt(key));
        }
    }

    /**
     * Writes only the positive amounts from getPendingRewards. When none remain, the key is
     * removed instead of storing an empty object.
     */
    void savePendingRewards(SharedPreferences.Editor editor) {
        final JSONObject pendingRewardsJson = new JSONObject(getPendingRewards());
        if (pendingRewardsJson.length() == 0) {
            editor.remove("pendingRewardsById");
        } else {
            editor.putString("pendingRewardsById", pendingRewardsJson.toString());
        }
        ContentUtils.writeSharedPreferences(editor);
    }

    void loadPendingNotificationUrl(SharedPreferences prefs) {
        // Replaces with an expected null, so a URL already set by a notifications response is not
        // overwritten. A successful replace also preloads the URL and schedules a notification
        // check.
        String url = prefs.getString("pendingNotificationUrl", null);
        if (url != null) {
            replacePendingNotificationUrl(null, url);
        }
    }

    void savePendingNotificationUrl(SharedPreferences.Editor editor) {
        String url = getPendingNotificationUrl();
        if (url == null) {
            editor.remove("pendingNotificationUrl");
        } else {
            editor.putString("pendingNotificationUrl", url);
        }
        ContentUtils.writeSharedPreferences(editor);
    }

    /**
     * contains is checked first because getInt needs a default, and 0 is a valid color value.
     */
    void loadNotificationDimmerColor(SharedPreferences prefs) {
        if (!prefs.contains("notificationDimmerColor")) return;
        Integer color = prefs.getInt("notificationDimmerColor", 0);
        // The check and the set share one lock acquisition; setNotificationDimmerColor takes the
        // same monitor again, which Java allows because monitors are reentrant. A color already
        // set by a response is kept.
        synchronized (lock) {
            if (notificationDimmerColor == null) {
                setNotificationDimmerColor(color);
            }
        }
    }

    void saveNotificationDimmerColor(SharedPreferences.Editor editor) {
        final Integer color = getNotificationDimmerColor();
        if (color == null) {
            editor.remove("notificationDimmerColor");
        } else {
            editor.putInt("notificationDimmerColor", color);
        }
        ContentUtils.writeSharedPreferences(editor);
    }

    void loadMinDelayAfterClose(SharedPreferences prefs) {
        // The fallback default passed to getLong is never used, because the key is checked first.
        // Without the key, the constructor value stays.
        if (prefs.contains("minNotificationDelayAfterClose")) {
            final long delay = prefs.getLong("minNotificationDelayAfterClose", 30000);
            synchronized (lock) {
                minDelayAfterClose = delay;
            }
        }
    }

    /**
     * The delay is read under the lock and written outside it, so preference I/O does not hold the
     * lock.
     */
    void saveMinDelayAfterClose(SharedPreferences.Editor editor) {
        final long delay;
        synchronized (lock) {
            delay = minDelayAfterClose;
        }
        editor.putLong("minNotificationDelayAfterClose", delay);
        ContentUtils.writeSharedPreferences(editor);
    }

    void loadMinDelayAfterCancel(SharedPreferences prefs) {
        if (prefs.contains("minNotificationDelayAfterCancel")) {
            final long delay = prefs.getLong("minNotificationDelayAfterCancel", 300000);
            synchronized (lock) {
                minDelayAfterCancel = delay;
            }
        }
    }

    void saveMinDelayAfterCancel(SharedPreferences.Editor editor) {
        final long delay;
        synchronized (lock) {
            delay = minDelayAfterCancel;
        }
        editor.putLong("minNotificationDelayAfterCancel", delay);
        ContentUtils.writeSharedPreferences(editor);
    }

    /**
     * Builds the shop URL only when a DEVICE_USER request is allowed, then warms it the same way
     * as the notification URL.
     */
    private void preloadShopUrl() {
        String shopUrl = fetchShopUrl(null);
        if (shopUrl != null) {
            preloadUrl(shopUrl);
        }
    }

    /**
     * Called by the 30-minute timer task and whenever the pending URL changes.
     */
    void preloadNotificationUrl() {
        String url = getPendingNotificationUrl();
        if (url != null) {
            preloadUrl(url);
        }
    }

    /**
     * Loads the given URL in a hidden WebView to warm the cache, unless a WebView is currently in
     * the foreground.
     */
    void preloadUrl(String url){
        // Skipped while the host reports a foreground WebView, so no hidden WebView is created
        // alongside it.
        if (foregroundWebViewCount.get() > 0) {
            return;
        }
        final String preloadUrl;
        try {
            // Appends preload=1 to the query of the given URL; an unparsable URL is logged and
            // dropped.
            preloadUrl = UriUtils.appendQuery(URI.create(url), "preload=1").toString();
        } catch (Throwable t) {
            Log.e("EvsaVio", "Error constructing preload URL for url [" + url + "]", t);
            return;
        }
        // Activity launches from the preloaded page are only checked for resolvability, never
        // started.
        final Context wrapperContext = new ContextWrapper(context) {
            @Override
            public void startActivity(Intent intent) {
                // resolveActivity returns null when no activity matches. The page then sees the
                // same ActivityNotFoundException that a real launch would raise.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    throw new ActivityNotFoundException(
                            "Unable to resolve activity for intent [" + intent + "]");
                }
            }
        };
        // WebView has to be created and used on the main thread, so construction and loading are
        // posted to the handler.
        handler.post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            public void run() {
                try {
                    final WebView webView = new com.evsavio.android.webkit.WebView(wrapperContext);
                    // The shared reference lets onPageFinished and the failure path below pass the
                    // same WebView to destroyReferencedWebView.
                    final AtomicReference<WebView> webViewRef =
                            new AtomicReference<WebView>(webView);
                    try {
                        final WebSettings settings = webView.getSettings();
                        // Images and JavaScript are enabled so the page loads fully for the cache,
                        // while the view stays GONE.
                        settings.setLoadsImagesAutomatically(true);
                        settings.setJavaScriptEnabled(true);
                        settings.setSavePassword(false);
                        webView.setVisibility(View.GONE);

                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // The hidden WebView is destroyed once the page has loaded, or
                                // below if setup fails.
                                WebViewUtils.destroyReferencedWebView(webViewRef);
                            }
                        });
                        webView.loadUrl(preloadUrl);
                    } catch (Throwable t) {
                        WebViewUtils.destroyReferencedWebView(webViewRef);
                        // Rethrown after cleanup, so the outer catch records it as a non-fatal
                        // exception.
                        throw t;
                    }
                } catch (Throwable t) {
                    recordException(t, false, false);
                }
            }
        });
    }

    /***********************************************************************************************
     * API methods
     **********************************************************************************************/

    /**
     * Records an exception with the SDK. Exceptions that do not originate from the SDK are only
     * recorded when {@code fatal} is {@code true}, and then only as an application crash event.
     *
     * @param exception the exception to record
     * @param fatal whether the exception represents a condition from which the application cannot
     * recover
     * @param blocking whether the data for this exception should be submitted directly instead of
     * being queued for later transmission
     */
    public void recordException(Throwable exception, boolean fatal, boolean blocking) {
        try {
            // Exceptions the filter does not attribute to the SDK are dropped unless they are
            // fatal.
            final boolean isSdkException = exceptionFilter.matches(exception);
            if (!isSdkException && !fatal) {
                return;
            }
            String message;
            JSONObject data;
            if (isSdkException) {
                String signature = ExceptionUtils.computeSignature(exception);
                // With a signature abc, the event name is SDK_EXCEPTION.abc; without one, the
                // plain SDK_EXCEPTION name is used.
                message = (signature == null) ? "SDK_EXCEPTION" : "SDK_EXCEPTION." + signature;
                data = new JSONObject();
                data.put("signature", signature);
                data.put("trace", ExceptionUtils.createTraceString(exception));
                data.put("isFatal", fatal);
            } else {
                message = "APPLICATION_CRASH";
                // Host-app crashes carry no trace or signature, only the event name.
                data = null;
            }
            // Fatal exceptions are always submitted in blocking mode, which sends directly but
            // only when a network is connected.
            recordEvent(message, data, blocking || fatal);
        } catch (Throwable ignored) {
            Log.e("EvsaVio", "Error recording exception", ignored);
        }
    }

    /**
     * Records an event with the SDK.
     *
     * @param message a string that describes this event
     * @param data additional information to include with the event
     * @param blocking whether the event should be submitted directly (only when connected to a
     * network) instead of being queued for later transmission
     * @return {@code true} if the event could be submitted or queued
     */
    public boolean recordEvent(String message, JSONObject data, boolean blocking) {
        // DEVICE_USER level: an event is recorded only for an opted-in user with a device-user
        // key; otherwise false is returned.
        final ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.POST,
                configuration.getLoggingURL(), ApiRequest.IdentificationLevel.DEVICE_USER);
        if (!request.isAllowed()) {
            return false;
        }
        request.setParamsProvider(buildEventParams(message, data));
        if (blocking) {
            // Blocking mode submits straight to the executor and needs a connection; offline it
            // returns false without queuing anything.
            if (NetUtils.isConnectedToNetwork(context)) {
                submitRequest(request, null, null, null);
                return true;
            }
            return false;
        }
        // Non-blocking events are built now, with the identity captured at creation, and handed to
        // the async HTTP service. true means startService found the service.
        HttpUriRequest httpRequest = request.build();
        if (httpRequest == null) {
            return false;
        }
        return context.startService(
                AsyncHttpRequestService.createIntentForRequest(context, httpRequest)) != null;
    }

    private ApiRequest.ParamsProvider buildEventParams(final String message, final JSONObject data) {
        // Captured when the provider is created, so an event built or sent later still carries the
        // time it was recorded.
        final long timestamp = System.currentTimeMillis();
        return new ApiRequest.ParamsProvider() {
            @Override
            public List<NameValuePair> getParams() {
                List<NameValuePair> params = new LinkedList<NameValuePair>();
                params.add(new BasicNameValuePair("message", message));
                if (data != null) {
                    params.add(new BasicNameValuePair("data", data.toString()));
                }
                params.add(new BasicNameValuePair("timestamp", Long.toString(timestamp)));
                return params;
            }
        };
    }

    /**
     * Increments the count of foreground WebView instances associated with the host application.
     * No URLs are preloaded while the count is positive.
     */
    public void incrementForegroundWebViewCount() {
        foregroundWebViewCount.getAndIncrement();
    }

    /**
     * Decrements the count of foreground WebView instances associated with the host application.
     */
    public void decrementForegroundWebViewCount() {
        foregroundWebViewCount.getAndDecrement();
    }

    public boolean getWebViewHardwareAccelerationEnabled() {
        return webViewHardwareAccelerationEnabled;
    }

    public void setWebViewHardwareAccelerationEnabled(boolean enabled) {
        // An unchanged value skips the write; a change is persisted on the state thread.
        if (webViewHardwareAccelerationEnabled == enabled) return;
        webViewHardwareAccelerationEnabled = enabled;
        runOnStateThread(new Runnable() {
            public void run() {
                saveWebViewAcceleration(getSharedPreferences().edit());
            }
        });
    }

    public boolean getWebViewCallbackProxyInfiniteWaitWorkaroundEnabled() {
        return getWebViewCallbackProxyInfiniteWaitWorkaroundEnabled(true);
    }

    /**
     * With infer set, an unknown value is reported as enabled on API levels above 15. Without
     * infer, null is returned, so callers can tell unknown from false.
     */
    public Boolean getWebViewCallbackProxyInfiniteWaitWorkaroundEnabled(boolean infer) {
        Boolean enabled = infiniteWaitWorkaround.get();
        if ((enabled == null) && infer) {
            return Build.VERSION.SDK_INT > 15;
        }
        return enabled;
    }

    /**
     * Sets whether the WebView callback proxy infinite-wait workaround is enabled and persists the
     * value if it changed.
     *
     * @param enabled whether the workaround should be used
     */
    public void setWebViewCallbackProxyInfiniteWaitWorkaroundEnabled(boolean enabled) {
        // getAndSet stores the value at once. It is persisted when the previous value was unknown
        // or different: null to false writes, true to true does not.
        Boolean prev = infiniteWaitWorkaround.getAndSet(enabled);
        if ((prev != null) && (prev.booleanValue() == enabled)) return;
        runOnStateThread(new Runnable() {
            public void run() {
                saveInfiniteWaitWorkaround(getSharedPreferences().edit());
            }
        });
    }

    /**
     * Returns an Intent for the pending notification (an opt-in prompt or a notification URL), or
     * {@code null} if there is none or notifications are currently rate limited.
     *
     * @see #getPendingNotificationIntent(boolean)
     */
    public Intent getPendingNotificationIntent() {
        return getPendingNotificationIntent(false);
    }

    /**
     * Returns an Intent for the pending notification (an opt-in prompt or a notification URL), or
     * {@code null} if there is none.
     *
     * @param ignoreRateLimits when {@code true}, the intent is returned even if notifications are
     * currently rate limited, an opt-in notification is showing or no network is available
     * @return the pending notification intent (or {@code null} if no such is valid)
     */
    public Intent getPendingNotificationIntent(boolean ignoreRateLimits) {
        // Unless rate limits are ignored, a rate limit, a showing opt-in notification or a missing
        // network connection each yield null.
        if (!(ignoreRateLimits || canShowNotification())) {
            return null;
        }
        // A pending opt-in prompt takes precedence over a notification URL.
        OptIn optIn = optInState.getPendingOptInPrompt();
        Intent intent;
        if (optIn == null) {
            String url = getPendingNotificationUrl();
            if (url == null) {
                return null;
            }
            intent = new Intent(context, NotificationActivity.class);
            intent.putExtra("url", url);
        } else {
            intent = optIn.getIntent(context);
            if (intent != null) {
                // The type extra lets onNotificationDisplayed and onNotificationClosed tell opt-in
                // notifications apart from URL notifications, whose intents carry no type.
                intent.putExtra("notification.type", "optIn");
            }
        }
        if (intent == null) {
            return null;
        }
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            Class<?> cls;
            try {
                // Loads the component class to test whether it is NotificationActivity or a
                // subclass; a class that cannot be loaded yields null.
                cls = Class.forName(componentName.getClassName());
            } catch (ClassNotFoundException e) {
                Log.e("EvsaVio", "Unable to resolve notification intent class", e);
                return null;
            }
            if (NotificationActivity.class.isAssignableFrom(cls)) {
                Boolean enabled = getWebViewCallbackProxyInfiniteWaitWorkaroundEnabled(false);
                // A NotificationActivity intent is withheld while the workaround flag is unknown,
                // so it waits for the settings response or a stored value.
                if (enabled == null) return null;
                intent.putExtra("webViewCallbackProxyInfiniteWaitWorkaroundEnabled", (boolean) enabled);
                intent.putExtra("hardwareAccelerationEnabled",
                        getWebViewHardwareAccelerationEnabled());
                Integer dimmerColor = getNotificationDimmerColor();
                if (dimmerColor != null) intent.putExtra("dimmerColor", (int) dimmerColor);
            }
        }
        return intent;
    }

    /**
     * Informs the SDK that an opt-in dialog was dismissed with the given response.
     *
     * @param optIn the response provided to the opt-in question
     */
    public void onOptInDialogDismissed(OptInResponse optIn) {
        // Must run on the main thread. The response itself is not stored here; setOptInResponse
        // does that.
        ThreadUtils.assertExecutingOnMainThread();
        if (optIn.getOptedIn()) {
            // Acceptance without a key starts the repeating key request from the state thread,
            // where the timer task list is managed.
            if (getDeviceUserKey() == null) {
                runOnStateThread(new Runnable() {
                    public void run() {
                        scheduleDeviceUserKeyRequest();
                    }
                });
            }
        } else {
            // A rejection is queued in the opt-in history and sent anonymously by
            // sendPendingOptInRejections.
            optInState.pushRejectionHistoryItem(optIn);
            sendPendingOptInRejections();
        }
        optInState.incrementDismissalCount();
        optInState.resetLaunchesSinceLastDismissal();
        // Uses elapsed realtime, so the seconds-since value reported later is not affected by
        // wall-clock changes.
        lastOptInDismissal = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the opt-in state for the current process.
     */
    public OptInState getOptInState() {
        return optInState;
    }

    /**
     * Informs the SDK of the user's response to an opt-in dialog.
     *
     * @param optIn the response provided to the opt-in question
     */
    public void setOptInResponse(final OptInResponse optIn) {
        // Opting in stores the response on the state thread, so a listener call made during
        // setResponse applies the change directly there; pending rewards granted while undecided
        // are then persisted. Opting out stores the response on the main thread, and the listener
        // posts the change to the state thread.
        ThreadUtils.assertExecutingOnMainThread();
        if (optIn.getOptedIn()) {
            runOnStateThread(new Runnable() {
                public void run() {
                    optInState.setResponse(optIn);
                    savePendingRewards(getSharedPreferences().edit());
                }
            });
        } else {
            optInState.setResponse(optIn);
        }
    }

    /**
     * Reacts to changes of the persisted opt-in state.
     */
    class OptInChangeListener implements MutableOptInState.ChangeListener {
        @Override
        public void onChange(String key, Object oldValue, Object newValue) {
            // Only a change of the opted-in flag matters. The first response, with no old value,
            // always applies; a repeat of the same decision is ignored.
            if (key.equals("responseJson")) {
                if (newValue == null) {
                    Log.e("EvsaVio", "Opt-in response data has been reset");
                    return;
                }
                OptInResponse oldResponse =
                        (oldValue == null) ? null : new OptInResponse((JSONObject) oldValue);
                final boolean optedIn = new OptInResponse((JSONObject) newValue).getOptedIn();
                if ((oldResponse != null) && (oldResponse.getOptedIn() == optedIn)) {
                    return;
                }
                // applyOptInChange always runs on the state thread, either directly or posted from
                // the main thread.
                if (ThreadUtils.isMainThread()) {
                    runOnStateThread(new Runnable() {
                        public void run() {
                            applyOptInChange(optedIn);
                        }
                    });
                } else {
                    applyOptInChange(optedIn);
                }
            } else if (key.equals("pendingOptInPrompt")
                    && (newValue != null)) {
                // Only a newly set prompt triggers a check; clearing the prompt does nothing here.
                onPendingOptInPromptSet();
            }
        }

        /**
         * Bumping the version first makes every snapshot taken before the change stale, so
         * in-flight responses and request builds from the old state are discarded by
         * tryRunIfCurrent.
         */
        @SuppressLint("CommitPrefEdits")
        void applyOptInChange(boolean optedIn) {
            stateCoordinator.incrementVersion();
            if (optedIn) {
                // Opting in drops any pending opt-in prompt.
                optInState.setPendingOptInPrompt(null);
            } else {
                // Opting out clears all device-user state in memory. When a key was set,
                // applyDeviceUserKey(null) unregisters the receiver, removes the stored key and
                // reschedules the opted-out timers; deleteAllState then wipes the remaining stored
                // data.
                pendingRewardAmounts.clear();
                productTransactionsInitialized = false;
                lastTransactionUpdate = Long.MIN_VALUE;
                quantityPurchasedBySku.clear();
                pendingAcknowledgements.clear();
                acknowledgedTransactions.clear();
                lastPackageDataSend = Long.MIN_VALUE;
                setPendingNotificationUrl(null);
                applyDeviceUserKey(null);
                deleteAllState();
            }
        }

        /**
         * Posts a notification check from the state thread so the new prompt can be shown.
         */
        void onPendingOptInPromptSet() {
            runOnStateThread(new Runnable() {
                public void run() {
                    scheduleNotificationCheck();
                }
            });
        }
    }

    /**
     * Cancels the currently scheduled timer tasks and schedules the periodic tasks that apply to
     * the current opt-in state.
     */
    void scheduleTimerTasks() {
        // Every earlier task is cancelled first, including a pending key request, so only the set
        // for the current state keeps running.
        if (timerTasks != null) {
            for (TimerTask t: timerTasks) {
                t.cancel();
            }
            this.timerTasks = null;
        }

        TimerTask timerTask;

        // The second argument of scheduleTask is the repeat period, and every task first runs
        // immediately on the timer thread. This task refreshes settings and sends rejections every
        // 10 minutes, whatever the opt-in state.
        timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
            @Override
            public void runWithErrors() {
                updateSettings();
                sendPendingOptInRejections();
            }
        };
        scheduleTask(timerTask, 600000L);

        // Preloads the pending notification URL every 30 minutes.
        timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
            @Override
            public void runWithErrors() {
                preloadNotificationUrl();
            }
        };
        scheduleTask(timerTask, 1800000L);

        if (optInState.getHasOptedIn()) {
            // Opted in without a key: only the two shared tasks run. The separately scheduled key
            // request fills the gap until onDeviceUserKeyChanged calls back here.
            if (getDeviceUserKey() != null) {
                // Package data, rewards, transactions and notification info every 10 minutes, and
                // the shop URL every 30 minutes. Several of these also apply their own time limit
                // inside.
                timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
                    @Override
                    public void runWithErrors() {
                        sendPackageData();
                    }
                };
                scheduleTask(timerTask, 600000L);

                timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
                    @Override
                    public void runWithErrors() {
                        processPendingRewards();
                    }
                };
                scheduleTask(timerTask, 600000L);

                timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
                    @Override
                    public void runWithErrors() {
                        updateProductTransactions(false);
                    }
                };
                scheduleTask(timerTask, 600000L);

                timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
                    @Override
                    public void runWithErrors() {
                        updateNotificationInfo();
                    }
                };
                scheduleTask(timerTask, 600000L);

                timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
                    @Override
                    public void runWithErrors() {
                        preloadShopUrl();
                    }
                };
                scheduleTask(timerTask, 1800000L);
            }
        } else {
            // Undecided or opted out: the opt-in dialog is polled every 10 minutes, still gated by
            // optInDialogDelay.
            timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
                @Override
                public void runWithErrors() {
                    requestOptInDialogUpdate();
                }
            };
            scheduleTask(timerTask, 600000L);
        }
    }

    /**
     * Added to timerTasks, so it repeats every 10 minutes until the next scheduleTimerTasks call,
     * made when the key changes, cancels it.
     */
    void scheduleDeviceUserKeyRequest() {
        final ExceptionLoggingTimerTask timerTask = new ExceptionLoggingTimerTask("EvsaVio") {
            @Override
            public void runWithErrors() {
                requestDeviceUserKey();
            }
        };
        scheduleTask(timerTask, 600000L);
    }

    /**
     * timer.schedule starts the task with no delay and repeats it with the given period. A
     * TimerTask can be scheduled only once, so callers always pass new tasks.
     */
    void scheduleTask(TimerTask task, long delay) {
        if (this.timerTasks == null) {
            this.timerTasks = new LinkedList<TimerTask>();
        }
        this.timerTasks.add(task);
        this.timer.schedule(task, 0, delay);
    }

    /**
     * Sends the oldest recorded opt-in rejection; once it is acknowledged, it is removed and the
     * next one is sent.
     */
    void sendPendingOptInRejections() {
        // Sends one rejection per request, oldest first, under one operation name so two sends do
        // not overlap.
        operationQueue.offer("SEND_PENDING_OPT_IN_REJECTIONS",
                new OperationQueue.Enqueuer() {
                    @Override
                    public boolean offer() {
                        boolean debugEnabled = configuration.isDebugEnabled();
                        if (debugEnabled) {
                            Log.d("EvsaVio", "Sending opt-in rejections");
                        }

                        final OptInResponse rejection = optInState.peekRejectionHistory();
                        // Nothing recorded: returns false without submitting a request.
                        if (rejection == null) {
                            if (debugEnabled) {
                                Log.d("EvsaVio", "No opt-in rejections to send");
                            }
                            return false;
                        }
                        // Anonymous level, so rejections are sent without the device-user key and
                        // regardless of opt-in.
                        final ApiRequest request = createRequest(
                                ApiRequestExecutor.RequestMethod.POST,
                                configuration.getOptInURL(),
                                ApiRequest.IdentificationLevel.ANONYMOUS);
                        request.setParamsProvider(new ApiRequest.ParamsProvider() {
                            @Override
                            public List<NameValuePair> getParams() {
                                return HttpUtils.parameterListFromJsonObject(rejection.toJson());
                            }
                        });
                        // Set only after a successful response, so the completion callback sends
                        // the next item only after this one has been removed.
                        final AtomicBoolean acknowledged = new AtomicBoolean();

                        // The next rejection is only sent after this operation has been removed
                        // from the queue.
                        submitRequest(request, new DeviceUserKeyHandler() {
                            @Override
                            public void handleResponse(JSONObject response) throws JSONException {
                                // The head item is removed before the shared handler applies any
                                // dialog delay or key in the response.
                                optInState.removeRejectionHistoryItemsFromHead(1);
                                acknowledged.set(true);
                                super.handleResponse(response);
                            }
                        }, null, new ExceptionLoggingRunnable("EvsaVio") {
                            @Override
                            public void runWithErrors() {
                                operationQueue.remove("SEND_PENDING_OPT_IN_REJECTIONS");
                                // A failed send stops the chain; the 10-minute settings task calls
                                // this method again later.
                                if (acknowledged.get()
                                        && (optInState.peekRejectionHistory() != null)) {
                                    sendPendingOptInRejections();
                                }
                            }
                        });
                        return true;
                    }
                }
        );
    }

    /**
     * Applies the opt-in dialog request delay and the device-user key from an API response.
     */
    class DeviceUserKeyHandler implements JsonResponseHandler {
        @Override
        public void handleResponse(JSONObject response) throws JSONException {
            // Example: 3600000 sets a one-hour gap between dialog fetches, while 0 or a negative
            // value becomes Long.MAX_VALUE. The write happens on the state thread.
            if (response.has("dialogRequestDelay")) {
                final long delay = response.getLong("dialogRequestDelay");
                runOnStateThread(new Runnable() {
                    public void run() {
                        optInDialogDelay = (delay < 1) ? Long.MAX_VALUE : delay;
                    }
                });
            }
            // A present but null key clears the device-user key; an absent field leaves it
            // unchanged.
            if (response.has("deviceUserKey")) {
                final String deviceKey;
                if (response.isNull("deviceUserKey")) {
                    deviceKey = null;
                } else {
                    deviceKey = response.getString("deviceUserKey");
                }
                setDeviceUserKey(deviceKey);
            }
        }
    }

    String getDeviceUserKey() {
        return deviceUserKey;
    }

    /**
     * Public entry point; the key is applied on the state thread like every other key change.
     */
    public void setDeviceUserKey(final String deviceKey) {
        runOnStateThread(new Runnable() {
            public void run() {
                applyDeviceUserKey(deviceKey);
            }
        });
    }

    void applyDeviceUserKey(String deviceKey) {
        // A non-null key is ignored unless the user has opted in; null is always accepted.
        if ((deviceKey != null) && !optInState.getHasOptedIn()) return;
        String prevKey = deviceUserKey;
        deviceUserKey = deviceKey;
        // Reference equality covers null to null, and equals covers equal strings. Example: k to k
        // is no change, while null to k or k to null is.
        if ((deviceKey != prevKey)
                && ((deviceKey == null) || !deviceKey.equals(prevKey))) {
            onDeviceUserKeyChanged(prevKey, deviceKey);
        }
    }

    /**
     * Performs tasks that are necessary when the device-user key changes.
     */
    void onDeviceUserKeyChanged(String previousKey, String currentKey) {
        // The receiver follows the key: it is unregistered when the key becomes null and
        // registered once when a key appears.
        if (null == currentKey) {
            if (null != productTransactionReceiver) {
                context.unregisterReceiver(productTransactionReceiver);
                productTransactionReceiver = null;
            }
        } else {
            if (null == productTransactionReceiver) {
                productTransactionReceiver = new UpdateProductTransactionsReceiver(
                        configuration.isDebugEnabled());
                context.registerReceiver(productTransactionReceiver,
                        UpdateProductTransactionsReceiver.FILTER);
            }
            // Queued on the state thread. tryRun(DEVICE_USER) records SDK_INITIALIZED only the
            // first time in a process and marks DEVICE_USER held, which releases
            // updateProductTransactions and initializeShop waiting in awaitState.
            runOnStateThread(new Runnable() {
                @Override
                public void run() {
                    stateCoordinator.tryRun(StateAccessCoordinator.StateKey.DEVICE_USER,
                            new Runnable() {
                                @Override
                                public void run() {
                                    recordEvent("SDK_INITIALIZED", null, false);
                                }
                            }
                    );
                }
            });
        }

        // Both branches persist the new key and reschedule the timers, so the task set matches
        // whether a key now exists.
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        saveDeviceUserKey(editor);

        scheduleTimerTasks();
    }

    /**
     * DEVICE level, allowed only after opt-in. It sends the stored opt-in response as parameters,
     * and DeviceUserKeyHandler stores the key from the reply.
     */
    void requestDeviceUserKey() {
        operationQueue.offer("REQUEST_DEVICE_USER_KEY", new OperationQueue.Enqueuer() {
            @Override
            public boolean offer() {
                ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.POST,
                        configuration.getOptInURL(), ApiRequest.IdentificationLevel.DEVICE);
                if (!request.isAllowed()) {
                    return false;
                }
                if (configuration.isDebugEnabled()) {
                    Log.d("EvsaVio", "Requesting device-user key");
                }
                request.setParamsProvider(new ApiRequest.ParamsProvider() {
                    public List<NameValuePair> getParams() {
                        return HttpUtils.parameterListFromJsonObject(optInState.getResponse().toJson());
                    }
                });
                // The completion callback removes the operation name, so the next timer run can
                // offer it again.
                submitRequest(request, new DeviceUserKeyHandler(), null,
                        operationQueue.createRemoveOperationCallback(
                                "REQUEST_DEVICE_USER_KEY"));
                return true;
            }
        });
    }

    /**
     * Records that a notification was displayed. A URL notification is cleared from the pending
     * state; an opt-in notification updates the opt-in display statistics.
     */
    public void onNotificationDisplayed(Intent intent) {
        // Must run on the main thread. An intent without a type extra is a URL notification.
        ThreadUtils.assertExecutingOnMainThread();
        recordEvent("NOTIFICATION_DISPLAYED", null, false);
        String type = intent.getStringExtra("notification.type");
        if (type == null) {
            // Clears the pending URL only if it still equals the displayed one, so a newer URL set
            // in the meantime survives.
            replacePendingNotificationUrl(intent.getStringExtra("url"), null);
        } else if (type.equals("optIn")) {
            optInNotificationShowing = true;
            try {
                final OptIn optIn = OptIn.fromIntent(intent);
                // Clears the pending prompt only when it matches the displayed one; a parse error
                // is logged and the counters are still updated.
                optInState.compareAndResetPendingOptInPrompt(optIn);
            } catch (JSONException e) {
                Log.e("EvsaVio", "Error comparing displayed opt-in to pending opt-in", e);
            }
            optInState.incrementDisplayCount();
            optInState.resetLaunchesSinceLastDisplay();
            lastOptInDisplay = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Records that a reward page was displayed. Its URL is cleared from the pending state when it
     * is the pending notification URL.
     */
    public void onRewardDisplayed(String url) {
        ThreadUtils.assertExecutingOnMainThread();
        recordEvent("REWARD_DISPLAYED", null, false);
        // Clears the pending URL only when it equals the reward URL.
        replacePendingNotificationUrl(url, null);
    }

    /**
     * Records the cancellation and stores its time for rate limiting.
     */
    public void onNotificationCancelled(Intent intent) {
        ThreadUtils.assertExecutingOnMainThread();
        recordEvent("NOTIFICATION_CANCELLED", null, false);
        final long now;
        // The cancel time starts the cancel delay checked by isNotificationRateLimited.
        synchronized (lock) {
            now = SystemClock.elapsedRealtime();
            lastNotificationCancel = now;
        }
    }

    /**
     * Stores the close time for rate limiting; closing an opt-in notification triggers a new
     * notification check.
     */
    public void onNotificationClosed(Intent intent) {
        // Unlike a cancel, a close records no event.
        ThreadUtils.assertExecutingOnMainThread();
        final long now;
        synchronized (lock) {
            now = SystemClock.elapsedRealtime();
            lastNotificationClose = now;
        }
        final String type = intent.getStringExtra("notification.type");
        // Closing an opt-in notification clears the showing flag and schedules another check, so a
        // pending URL can follow.
        if ("optIn".equals(type)) {
            optInNotificationShowing = false;
            scheduleNotificationCheck();
        }
    }

    boolean isNotificationRateLimited() {
        final long lastCancel;
        final long lastClose;
        final long cancelDelay;
        final long closeDelay;
        // All four values are read under one lock, so the check uses a consistent set.
        synchronized (lock) {
            lastCancel = lastNotificationCancel;
            lastClose = lastNotificationClose;
            cancelDelay = minDelayAfterCancel;
            closeDelay = minDelayAfterClose;
        }
        final long now = SystemClock.elapsedRealtime();
        // Rate limited unless both delays have elapsed. Example: a cancel 2 minutes ago with the
        // 5-minute cancel delay is limited even if the last close was long ago.
        return !(PeriodicTask.timeHasElapsed(now, lastCancel, cancelDelay)
                && PeriodicTask.timeHasElapsed(now, lastClose, closeDelay));
    }

    /**
     * Sets the pending URL and, if it differs from before, persists and preloads it.
     */
    void setPendingNotificationUrl(String url) {
        // Validation throws IllegalArgumentException before anything changes; null is allowed and
        // clears the URL.
        validateUrl(url);
        String prevUrl;
        synchronized (lock) {
            prevUrl = pendingNotificationUrl;
            pendingNotificationUrl = url;
        }
        onPendingNotificationUrlChanged(prevUrl, url);
    }

    /**
     * Returns the pending notification URL (or {@code null} if there is none).
     */
    String getPendingNotificationUrl() {
        synchronized (lock) {
            return pendingNotificationUrl;
        }
    }

    /**
     * Replaces the pending notification URL only if it currently equals the expected one.
     */
    boolean replacePendingNotificationUrl(String expected, String update) {
        // Compare-and-set under the lock; an expected null matches only when no URL is pending.
        // Example: with A pending, expected A and update null clear it; with B pending, expected A
        // leaves B and returns false.
        validateUrl(update);
        boolean replaced = false;
        synchronized (lock) {
            if ((expected == pendingNotificationUrl) ||
                    ((expected != null) && expected.equals(pendingNotificationUrl))) {
                pendingNotificationUrl = update;
                replaced = true;
            }
        }
        if (replaced) {
            onPendingNotificationUrlChanged(expected, update);
        }
        return replaced;
    }

    private static void validateUrl(String url) {
        // Only non-null values are checked; null means no URL.
        if ((url != null) && !UriUtils.isHttpUri(url)) {
            throw new IllegalArgumentException("Argument URL is not a valid HTTP URL");
        }
    }

    void onPendingNotificationUrlChanged(String prevUrl, String url) {
        // Persisting and preloading happen only on a real change, but any non-null URL, even an
        // unchanged one, schedules a notification check.
        if ((prevUrl != url) && ((prevUrl == null) || !prevUrl.equals(url))) {
            runOnStateThread(new Runnable() {
                public void run() {
                    savePendingNotificationUrl(getSharedPreferences().edit());
                }
            });
            preloadNotificationUrl();
        }
        if (url != null) {
            scheduleNotificationCheck();
        }
    }

    boolean canShowNotification() {
        // Requires all three: no rate limit, no opt-in notification showing, and a network
        // connection.
        return !(
                isNotificationRateLimited()
                        || optInNotificationShowing
                        || !NetUtils.isConnectedToNetwork(context)
                );
    }

    void scheduleNotificationCheck() {
        // Message 2 on the main-thread handler, which drops duplicate queued checks.
        handler.sendEmptyMessage(2);
    }

    /**
     * Grants the user the specified amount of a reward
     *
     * @param rewardId the ID of the reward
     * @param amount the amount of the reward to grant the user
     * @throws IllegalArgumentException if the amount is less than one (1)
     */
    public void grantReward(final String rewardId, final int amount) {
        // Arguments are checked on the caller's thread, so bad input throws there before anything
        // is queued.
        ArgumentUtils.assertNotEmpty("rewardId", rewardId);
        if (amount < 1) {
            throw new IllegalArgumentException("amount must be positive");
        }
        runOnStateThread(new Runnable() {
            public void run() {
                // An opted-out user receives nothing. An undecided user's rewards stay in memory
                // only, and are persisted when setOptInResponse records an opt-in.
                if (optInState.getHasOptedOut()) {
                    return;
                }
                adjustPendingRewards(rewardId, amount);
                if (optInState.getHasOptedIn()) {
                    savePendingRewards(getSharedPreferences().edit());
                    processPendingRewards();
                }
            }
        });
    }

    /**
     * A positive amount adds to the entry, creating it if needed. A negative amount subtracts
     * acknowledged rewards and needs an existing entry that stays at or above zero.
     */
    void adjustPendingRewards(String rewardId, int amount) {
        ArgumentUtils.assertNotEmpty("rewardId", rewardId);
        if (amount == 0) {
            throw new IllegalArgumentException("amount cannot be zero");
        }
        if (amount > 0) {
            // putIfAbsent returns null when it stored the new counter, which already holds the
            // amount; otherwise the amount is added to the existing counter. Example: no entry and
            // +3 gives 3; an existing 2 and +3 gives 5.
            AtomicInteger pendingAmount =
                    pendingRewardAmounts.putIfAbsent(rewardId, new AtomicInteger(amount));
            if (pendingAmount != null) {
                pendingAmount.addAndGet(amount);
            }
        } else {
            AtomicInteger pendingAmount = pendingRewardAmounts.get(rewardId);
            if (pendingAmount == null) {
                throw new IllegalStateException("No amount pending for reward [" + rewardId + "]");
            }
            int updatedAmount = pendingAmount.addAndGet(amount);
            if (updatedAmount < 0) {
                throw new IllegalStateException("Amount pending [" +  updatedAmount +
                        "] for reward [" + rewardId + "] < 0");
            }
        }
    }

    /**
     * Sends all positive pending amounts as one JSON object under the rewards parameter, and
     * repeats while acknowledgements succeed and rewards remain.
     */
    void processPendingRewards() {
        operationQueue.offer("PROCESS_PENDING_REWARDS", new OperationQueue.Enqueuer() {
            public boolean offer() {
                boolean debugEnabled = configuration.isDebugEnabled();
                if (debugEnabled) {
                    Log.d("EvsaVio", "Processing pending rewards");
                }
                ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.POST,
                        configuration.getRewardsURL(), ApiRequest.IdentificationLevel.DEVICE_USER);

                final Map<String, Integer> pending;
                // A request that is not allowed is treated like an empty map, so nothing is sent
                // before opt-in and a key.
                if (request.isAllowed()) {
                    pending = getPendingRewards();
                } else {
                    pending = null;
                }
                if ((pending == null) || pending.isEmpty()) {
                    if (debugEnabled) {
                        Log.d("EvsaVio", "No pending rewards to process");
                    }
                    return false;
                }
                // The params come from the copy taken above, so rewards granted after this point
                // go out in a later round.
                request.setParamsProvider(new ApiRequest.ParamsProvider() {
                    @Override
                    public List<NameValuePair> getParams() {
                        List<NameValuePair> params = new LinkedList<NameValuePair>();
                        JSONObject rewards = new JSONObject();
                        try {
                            for (Map.Entry<String, Integer> entry : pending.entrySet()) {
                                rewards.put(entry.getKey(), entry.getValue().intValue());
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        if (rewards.length() > 0) {
                            params.add(new BasicNameValuePair("rewards", rewards.toString()));
                        }
                        return params;
                    }
                });
                final StateAccessCoordinator.Snapshot snapshot = request.getSnapshot();
                final RewardsHandler rewardsHandler = new RewardsHandler(snapshot, pending);
                submitRequest(request, rewardsHandler, null, new ExceptionLoggingRunnable("EvsaVio") {
                    @Override
                    public void runWithErrors() {
                        operationQueue.remove("PROCESS_PENDING_REWARDS");
                        // Another round only when the handler applied an acknowledgement, rewards
                        // remain, and the state version has not changed.
                        if (rewardsHandler.isSucceeded() && !getPendingRewards().isEmpty()) {
                            snapshot.tryRunIfCurrent(new Runnable() {
                                @Override
                                public void run() {
                                    processPendingRewards();
                                }
                            });
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * Matches each reward ID in the response against the amounts that were requested. Both ok and
     * fail count as acknowledged and subtract the requested amount; any other result keeps the
     * reward pending for a retry.
     */
    class RewardsHandler implements JsonResponseHandler {
        private final StateAccessCoordinator.Snapshot snapshot;
        private final Map<String, Integer> requested;
        private boolean succeeded;

        RewardsHandler(StateAccessCoordinator.Snapshot snapshot, Map<String, Integer> requested) {
            this.snapshot = snapshot;
            this.requested = requested;
        }

        @Override
        public void handleResponse(JSONObject response) throws JSONException {
            final Map<String, Integer> acknowledged = new HashMap<String, Integer>();
            boolean appliedNotifications = false;
            if (!response.isNull("rewards")) {
                JSONObject rewards = response.getJSONObject("rewards");
                @SuppressWarnings("unchecked")
                Iterator<String> i = rewards.keys();
                while (i.hasNext()) {
                    String rewardId = i.next();
                    String result = rewards.getString(rewardId);
                    boolean applied = result.equals("ok");
                    if (applied || result.equals("fail")) {
                        // An ok or fail result for an ID that was not in the request throws before
                        // local state is touched.
                        Integer amount = requested.get(rewardId);
                        if (amount == null) {
                            throw new NullPointerException("Response contained acknowledgement for " +
                                    "reward [" + rewardId + "] not present in request");
                        }
                        acknowledged.put(rewardId, amount);
                        // Example: request {daily: 2, bonus: 1} and response {daily: ok, bonus:
                        // other} subtract 2 from daily, keep bonus, and, because one result was
                        // ok, refresh notifications.
                        appliedNotifications = appliedNotifications || applied;
                    }
                }
            }
            if (acknowledged.isEmpty()) {
                // do not attempt the local state update if there is nothing to do
                return;
            }
            final boolean ok = appliedNotifications;
            // The subtraction and the save run only if the state version is unchanged. isSucceeded
            // then tells the completion callback whether to start the next round.
            setSucceeded(snapshot.tryRunIfCurrent(new Runnable() {
                public void run() {
                    if (ok) {
                        resetNotificationUpdateTime();
                        updateNotificationInfo();
                    }
                    for (Map.Entry<String, Integer> entry : acknowledged.entrySet()) {
                        adjustPendingRewards(entry.getKey(), -entry.getValue());
                    }
                    savePendingRewards(getSharedPreferences().edit());
                }
            }));
        }

        /**
         * Synchronized because the response handler writes it and the completion callback reads
         * it, possibly on another thread.
         */
        synchronized void setSucceeded(boolean succeeded) {
            this.succeeded = succeeded;
        }

        synchronized public boolean isSucceeded() {
            return succeeded;
        }
    }

    /**
     * Returns a copy of the positive pending reward amounts by reward ID.
     */
    Map<String, Integer> getPendingRewards() {
        // Returns a copy, so callers can iterate while other threads adjust counters; zero amounts
        // left by acknowledged rewards are excluded.
        Map<String, Integer> pending = new HashMap<String, Integer>();
        for (Map.Entry<String, AtomicInteger> entry : pendingRewardAmounts.entrySet()) {
            int amount = entry.getValue().get();
            if (amount > 0) {
                pending.put(entry.getKey(), amount);
            }
        }
        return pending;
    }

    /**
     * Fetches the SDK settings from the server if the settings interval has elapsed.
     */
    void updateSettings() {
        operationQueue.offer("UPDATE_SETTINGS", new OperationQueue.Enqueuer() {
            @Override
            public boolean offer() {
                // Runs only when the settings interval has passed since the last successful fetch.
                if (!PeriodicTask.timeHasElapsed(
                        SystemClock.elapsedRealtime(),
                        lastSettingsUpdate,
                        getSettingsInterval())) {
                    return false;
                }
                if (configuration.isDebugEnabled()) {
                    Log.d("EvsaVio", "Updating settings");
                }

                // Anonymous, so settings are fetched whatever the opt-in state.
                ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.GET,
                        configuration.getSettingsURL(), ApiRequest.IdentificationLevel.ANONYMOUS);
                submitRequest(request, new SettingsHandler(), null,
                        operationQueue.createRemoveOperationCallback("UPDATE_SETTINGS"));
                return true;
            }
        });
    }

    class SettingsHandler implements JsonResponseHandler {
        @Override
        public void handleResponse(JSONObject response) throws JSONException {
            lastSettingsUpdate = SystemClock.elapsedRealtime();
            if (response.has("webViewCallbackProxyInfiniteWaitWorkaroundEnabled")) {
                boolean enabled = response.getBoolean("webViewCallbackProxyInfiniteWaitWorkaroundEnabled");
                // Setting the flag also persists it and lengthens the settings interval to 24
                // hours.
                setWebViewCallbackProxyInfiniteWaitWorkaroundEnabled(enabled);
            }
        }
    }

    long getSettingsInterval() {
        // Example: 10 minutes (600000) while the workaround flag is unknown, 24 hours (86400000)
        // once it is known.
        return getWebViewCallbackProxyInfiniteWaitWorkaroundEnabled(false) == null
                ? 600000L
                : 86400000L;
    }

    void requestOptInDialogUpdate() {
        updateOptInDialog(false);
    }

    /**
     * Requests an update of the pending opt-in dialog unless an opt-in notification is showing.
     */
    protected void updateOptInDialog(final boolean force) {
        if (this.optInNotificationShowing) return;
        runOnStateThread(new Runnable() {
            @Override
            public void run() {
                enqueueOptInDialogUpdate(force);
            }
        });
    }

    void enqueueOptInDialogUpdate(final boolean force) {
        operationQueue.offer("UPDATE_OPT_IN_DIALOG", new OperationQueue.Enqueuer() {
            @Override
            public boolean offer() {
                // force skips the optInDialogDelay wait but not the opted-in check below.
                if (!force && !PeriodicTask.timeHasElapsed(
                        SystemClock.elapsedRealtime(),
                        lastOptInDialogUpdate,
                        optInDialogDelay)) {
                    return false;
                }

                ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.GET,
                        configuration.getOptInDialogURL(), ApiRequest.IdentificationLevel.ANONYMOUS);
                // An opted-in user needs no dialog, so no request is made.
                if (optInState.getHasOptedIn()) {
                    return false;
                }
                if (configuration.isDebugEnabled()) {
                    Log.d("EvsaVio", "Updating opt-in dialog");
                }
                request.setParamsProvider(new ApiRequest.ParamsProvider() {
                    @Override
                    public List<NameValuePair> getParams() {
                        List<NameValuePair> params = new LinkedList<NameValuePair>();
                        int displayCount = optInState.getDisplayCount();
                        if (displayCount > 0) {
                            params.add(new BasicNameValuePair("displayCount",
                                    Integer.toString(displayCount)));
                            int launches = optInState.getLaunchesSinceLastDisplay();
                            if (launches > 0) {
                                params.add(new BasicNameValuePair("launchesSinceLastDisplay",
                                        Integer.toString(launches)));
                            }
                            // Example: a display 90500 ms ago reports 90 seconds. The
                            // Long.MIN_VALUE start fails the above-minus-one test, so nothing is
                            // reported.
                            long lastDisplay = lastOptInDisplay;
                            if (lastDisplay > -1) {
                                long secondsSinceLastDisplay =
                                        (SystemClock.elapsedRealtime() - lastDisplay) / 1000;
                                params.add(new BasicNameValuePair("secondsSinceLastDisplay",
                                        Long.toString(secondsSinceLastDisplay)));
                            }
                        }
                        int dismissalCount = optInState.getDismissalCount();
                        if (dismissalCount > 0) {
                            params.add(new BasicNameValuePair("dismissalCount",
                                    Integer.toString(dismissalCount)));
                            int launches = optInState.getLaunchesSinceLastDismissal();
                            if (launches > 0) {
                                params.add(new BasicNameValuePair("launchesSinceLastDismissal",
                                        Integer.toString(launches)));
                            }
                            long lastDismissal = lastOptInDismissal;
                            if (lastDismissal > -1) {
                                long secondsSinceLastDismissal =
                                        (SystemClock.elapsedRealtime() - lastDismissal) / 1000;
                                params.add(new BasicNameValuePair("secondsSinceLastDismissal",
                                        Long.toString(secondsSinceLastDismissal)));
                            }
                        }
                        // Forced updates are marked with source=app.
                        if (force) {
                            params.add(new BasicNameValuePair("source", "app"));
                        }
                        return params;
                    }
                });
                // The handler keeps the request's snapshot, so a response that arrives after an
                // opt-in change is dropped.
                submitRequest(request, new OptInDialogHandler(request.getSnapshot()), null,
                        operationQueue.createRemoveOperationCallback("UPDATE_OPT_IN_DIALOG"));
                return true;
            }
        });
    }

    class OptInDialogHandler implements JsonResponseHandler {
        private final StateAccessCoordinator.Snapshot snapshot;

        OptInDialogHandler(StateAccessCoordinator.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public void handleResponse(final JSONObject response) throws JSONException {
            // Runs under the snapshot's read lock; a JSONException is stored and rethrown after
            // the lock is released.
            DeferredJsonTask deferredTask = new DeferredJsonTask() {
                @Override
                public void execute() throws JSONException {
                    lastOptInDialogUpdate = SystemClock.elapsedRealtime();
                    // An absent type leaves the prompt alone, a null type clears it, and a
                    // web-view prompt without a URL counts as none. A non-null prompt that reaches
                    // the change listener schedules a notification check.
                    if (response.has("type")) {
                        OptIn optIn;
                        if (response.isNull("type")) {
                            optIn = null;
                        } else {
                            optIn = OptIn.fromJson(response);
                            if ((optIn instanceof WebViewOptIn)
                                    && (((WebViewOptIn) optIn).getUrl() == null)) {
                                optIn = null;
                            }
                        }
                        optInState.setPendingOptInPrompt(optIn);
                    }
                }
            };
            snapshot.tryRunIfCurrent(deferredTask);
            deferredTask.rethrowError();
        }
    }

    void updateNotificationInfo() {
        operationQueue.offer("UPDATE_NOTIFICATION", new OperationQueue.Enqueuer() {
            public boolean offer() {
                // At most once per 10 minutes, unless resetNotificationUpdateTime has cleared the
                // stamp.
                if (!PeriodicTask.timeHasElapsed(
                        SystemClock.elapsedRealtime(), getNotificationUpdateTime(),
                        600000L)) {
                    return false;
                }
                if (configuration.isDebugEnabled()) {
                    Log.d("EvsaVio", "Updating notification info");
                }
                final ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.GET,
                        configuration.getNotificationsURL(),
                        ApiRequest.IdentificationLevel.DEVICE_USER);
                submitRequest(request, new NotificationInfoHandler(request.getSnapshot()), null,
                        operationQueue.createRemoveOperationCallback("UPDATE_NOTIFICATION"));
                return true;
            }
        });
    }

    class NotificationInfoHandler implements JsonResponseHandler {
        private final StateAccessCoordinator.Snapshot snapshot;

        NotificationInfoHandler(StateAccessCoordinator.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public void handleResponse(final JSONObject response) throws JSONException {
            // Applied only when the snapshot is current. The update time is set first, then each
            // field present in the response is applied; absent fields keep their values.
            DeferredJsonTask deferredTask = new DeferredJsonTask() {
                @Override
                public void execute() throws JSONException {
                    setNotificationUpdateTime(SystemClock.elapsedRealtime());
                    if (response.has("url")) {
                        setPendingNotificationUrl(response.isNull("url")
                                ? null : response.getString("url"));
                    }
                    if (response.has("backgroundColor")) {
                        setNotificationDimmerColor(response.isNull("backgroundColor")
                                ? null : Integer.valueOf(response.getInt("backgroundColor")));
                    }
                    if (response.has("closeDelay")) {
                        // The response gives seconds: a closeDelay of 45 becomes 45000 ms.
                        setMinDelayAfterClose(1000 * response.getLong("closeDelay"));
                    }
                    if (response.has("cancelDelay")) {
                        setMinDelayAfterCancel(1000 * response.getLong("cancelDelay"));
                    }
                }
            };
            snapshot.tryRunIfCurrent(deferredTask);
            deferredTask.rethrowError();
        }
    }

    final long getNotificationUpdateTime() {
        synchronized (lock) {
            return notificationUpdateTime;
        }
    }

    /**
     * The stamp is read and written under the lock because response, state and timer threads all
     * use it.
     */
    final void setNotificationUpdateTime(long time) {
        synchronized (lock) {
            notificationUpdateTime = time;
        }
    }

    void resetNotificationUpdateTime() {
        setNotificationUpdateTime(Long.MIN_VALUE);
    }

    /**
     * Stored under the lock at once, and persisted later on the state thread.
     */
    void setMinDelayAfterClose(long delay) {
        synchronized (lock) {
            minDelayAfterClose = delay;
        }
        runOnStateThread(new Runnable() {
            public void run() {
                saveMinDelayAfterClose(getSharedPreferences().edit());
            }
        });
    }

    void setMinDelayAfterCancel(long delay) {
        synchronized (lock) {
            minDelayAfterCancel = delay;
        }
        runOnStateThread(new Runnable() {
            public void run() {
                saveMinDelayAfterCancel(getSharedPreferences().edit());
            }
        });
    }

    public Integer getNotificationDimmerColor() {
        synchronized (lock) {
            return notificationDimmerColor;
        }
    }

    /**
     * Replaces the notification dimmer color and persists it if it changed.
     */
    void setNotificationDimmerColor(final Integer color) {
        // Persisted only on a real change. Integer values are compared with equals, so two Integer
        // objects holding the same color count as no change.
        Integer prevColor;
        synchronized (lock) {
            prevColor = notificationDimmerColor;
            notificationDimmerColor = color;
        }
        if ((prevColor != color) && ((prevColor == null) || !prevColor.equals(color))) {
            runOnStateThread(new ExceptionLoggingRunnable("EvsaVio") {
                @Override
                public void runWithErrors() {
                    saveNotificationDimmerColor(getSharedPreferences().edit());
                }
            });
        }
    }

    /**
     * Opens the shop activity; does nothing if no shop intent is available.
     *
     * @param source an optional string indicating the source of the shop request
     */
    public void openShop(String source) {
        // context is the application context, so the intent built by getShopIntent carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from outside an
        // Activity.
        Intent intent = getShopIntent(source);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns an intent that opens the shop, or {@code null} if no shop URL could be built.
     *
     * @param source an optional string indicating the source of the shop request
     */
    public Intent getShopIntent(String source) {
        // Unlike the notification path, the shop uses the inferred workaround value, so it opens
        // even while the flag is unknown.
        String shopUrl = fetchShopUrl(source);
        if (shopUrl == null) return null;
        // CLEAR_TOP brings an existing shop activity forward instead of stacking another one; the
        // URL and both WebView flags travel as extras.
        Intent intent = new Intent(context, ShopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("webViewCallbackProxyInfiniteWaitWorkaroundEnabled",
                getWebViewCallbackProxyInfiniteWaitWorkaroundEnabled());
        intent.putExtra("hardwareAccelerationEnabled",
                getWebViewHardwareAccelerationEnabled());
        intent.putExtra("url", shopUrl);
        return intent;
    }

    /**
     * Receives the shop URL, or the error that kept it from being built.
     */
    public interface ShopInitializationHandler {
        /**
         * May be called on any thread.
         */
        void onShopInitialized(String url, Throwable error);
    }

    /**
     * Builds the shop URL off the main thread and hands it, or the error, to the handler. An
     * opted-in user's device-user state is awaited first.
     */
    public void initializeShop(final ShopInitializationHandler handler) {
        // Creates a new thread for each call, because the waits below can block without limit. The
        // handler is called on that thread.
        new Thread(new Runnable() {
            public void run() {
                String url = null;
                Throwable error = null;
                try {
                    // Off the main thread, awaitState has no timeout. The device-user wait applies
                    // only to an opted-in user, since without opt-in no key is applied and that
                    // state is never marked.
                    stateCoordinator.awaitState(StateAccessCoordinator.StateKey.OPT_IN);
                    if (optInState.getHasOptedIn()) {
                        stateCoordinator.awaitState(StateAccessCoordinator.StateKey.DEVICE_USER);
                    }
                    // Built only after the waits, so an opted-in user's key is in place.
                    url = fetchShopUrl(null);
                } catch (Throwable t) {
                    error = t;
                }
                // Called on every path, with error set when a wait was interrupted or building
                // threw.
                handler.onShopInitialized(url, error);
            }
        }, "PCSingleton.ShopInitializer").start();
    }

    /**
     * Builds the shop URL for the given source data, or returns {@code null} if the request is not
     * allowed or could not be built.
     *
     * @param source an optional string indicating the source of the shop request
     */
    String fetchShopUrl(final String source) {
        // DEVICE_USER level: returns null for a user without opt-in or without a key.
        ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.GET,
                configuration.getShopURL(), ApiRequest.IdentificationLevel.DEVICE_USER);
        if (!request.isAllowed()) return null;
        request.setParamsProvider(new ApiRequest.ParamsProvider() {
            @Override
            public List<NameValuePair> getParams() {
                List<NameValuePair> params = new LinkedList<NameValuePair>();
                // The request is built but never sent; the URI of the built GET request is
                // returned as the URL to load.
                params.add(new BasicNameValuePair("v", Integer.toString(1)));
                params.add(new BasicNameValuePair("api_key", configuration.getAppId()));
                if (source != null) {
                    params.add(new BasicNameValuePair("source", source));
                }
                params.add(new BasicNameValuePair("package", context.getPackageName()));
                return params;
            }
        });
        // A build failure, including a state change after the request was created, also yields
        // null.
        HttpUriRequest httpRequest = request.build();
        return (httpRequest == null) ? null : httpRequest.getURI().toString();
    }

    /**
     * Sends the IDs and version codes of the installed packages, at most once per hour.
     */
    void sendPackageData() {
        operationQueue.offer("SEND_PACKAGE_DATA", new OperationQueue.Enqueuer() {
            @Override
            public boolean offer() {
                // At most hourly. The stamp moves only after a successful response, so
                // refreshPackageState can force a send by resetting it.
                if (!PeriodicTask.timeHasElapsed(
                                SystemClock.elapsedRealtime(), lastPackageDataSend,
                                3600000L)) {
                    return false;
                }
                final ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.POST,
                        configuration.getAppsURL(), ApiRequest.IdentificationLevel.DEVICE_USER);
                if (!request.isAllowed()) {
                    return false;
                }

                request.setParamsProvider(new ApiRequest.ParamsProvider() {
                    public List<NameValuePair> getParams() {
                        // Built when the request is built, so the list reflects the packages
                        // installed at send time; each entry holds the package name and version
                        // code.
                        JSONArray apps = new JSONArray();
                        PackageManager packageManager = context.getPackageManager();
                        List<PackageInfo> packages =
                                packageManager.getInstalledPackages(0 /* flags */);
                        try {
                            for (PackageInfo info : packages) {
                                JSONObject appInfo = new JSONObject();
                                appInfo.put("id", info.packageName);
                                appInfo.put("version", info.versionCode);
                                apps.put(appInfo);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                        List<NameValuePair> params = new LinkedList<NameValuePair>();
                        params.add(new BasicNameValuePair("apps", apps.toString()));
                        return params;
                    }
                });
                submitRequest(request, new JsonResponseHandler() {
                    @Override
                    public void handleResponse(JSONObject response) throws JSONException {
                        lastPackageDataSend = SystemClock.elapsedRealtime();
                    }
                }, null, operationQueue.createRemoveOperationCallback("SEND_PACKAGE_DATA"));
                return true;
            }
        });
    }

    /**
     * Long.MIN_VALUE lets the hourly check in sendPackageData pass.
     */
    void resetPackageDataTime() {
        lastPackageDataSend = Long.MIN_VALUE;
    }

    /**
     * Sends the installed-apps list again at once, after a package change.
     */
    void refreshPackageState() {
        // Resets the stamp first, so the hourly limit inside sendPackageData lets the send
        // through.
        resetPackageDataTime();
        sendPackageData();
    }

    /**
     * Forces a notification check after a package change.
     */
    void notifyPackageChanged() {
        // A package change only forces a notification-info refresh here.
        refreshState();
    }

    /**
     * Fetches the notification info again, as after a granted reward.
     */
    void refreshState() {
        // Clears the stamp so the 10-minute limit in updateNotificationInfo lets this fetch
        // through.
        resetNotificationUpdateTime();
        updateNotificationInfo();
    }

    /**
     * Forces a voucher sync on the state thread, without blocking the caller. The forced refresh
     * skips the 30-minute limit.
     */
    void forceSync() {
        // Posted to the state thread because updateProductTransactions may block and asserts a
        // background thread, while the receiver calling this runs on the main thread.
        runOnStateThread(new Runnable() {
            @Override
            public void run() {
                updateProductTransactions(true);
            }
        });
    }

    /**
     * @return the e-mail that sign-in pages are filled in with, or {@code null}
     */
    String getLoginEmail() {
        return ContextUtils.getPrimaryEmail(context);
    }

    /**
     * Opens the bank when the host's token counter is clicked.
     */
    void onTokenCounterClicked() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context has no task.
        Intent intent = new Intent(context, BankActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the total quantity purchased for the given product, or zero (0) if none is known.
     *
     * @param productSku the SKU of the product
     * @return the total quantity purchased for the product
     */
    public int getQuantityPurchasedForProduct(String productSku) {
        // ConcurrentHashMap rejects null keys, so a null SKU throws NullPointerException; an
        // unknown SKU gives 0.
        Integer quantityPurchased = quantityPurchasedBySku.get(productSku);
        return (quantityPurchased == null) ? 0 : quantityPurchased;
    }

    /**
     * Indicates whether the given product has been purchased at least once.
     *
     * @param productSku the SKU of the product
     * @return {@code true} if the product has been purchased at least once or {@code false} if it
     * has not; this method returns {@code false} if no purchase information was available
     */
    public boolean hasPurchasedProduct(String productSku) {
        return (getQuantityPurchasedForProduct(productSku) > 0);
    }

    /**
     * Fetches product transactions from the server. Blocks while waiting for the device-user state,
     * so it must not be invoked on the main thread.
     */
    void updateProductTransactions(final boolean forceRefresh) {
        // Asserts a background thread because the device-user wait below has no timeout off the
        // main thread.
        ThreadUtils.assertExecutingOnBackgroundThread("Blocking method should not be invoked " +
                "on the main thread");
        operationQueue.offer("UPDATE_PRODUCT_TRANSACTIONS",
                new OperationQueue.Enqueuer() {
                    @Override
                    public boolean offer() {
                        // At most every 30 minutes, unless forced by forceSync.
                        if (!forceRefresh && !PeriodicTask.timeHasElapsed(SystemClock.elapsedRealtime(),
                                lastTransactionUpdate, 1800000L)) {
                            return false;
                        }
                        final ApiRequest request = createRequest(
                                ApiRequestExecutor.RequestMethod.GET,
                                configuration.getVouchersURL(),
                                ApiRequest.IdentificationLevel.DEVICE_USER);
                        if (!request.isAllowed()) {
                            return false;
                        }
                        if (configuration.isDebugEnabled()) {
                            Log.d("EvsaVio", "Updating product transactions");
                        }
                        try {
                            // Waits until onDeviceUserKeyChanged has marked DEVICE_USER held; an
                            // interrupt cancels this round.
                            stateCoordinator.awaitState(StateAccessCoordinator.StateKey.DEVICE_USER);
                        } catch (InterruptedException e) {
                            Log.w("EvsaVio",
                                    "Thread interrupted while awaiting device-user state initialization",
                                    e);
                            return false;
                        }

                        StateAccessCoordinator.Snapshot snapshot = request.getSnapshot();
                        final AtomicReference<List<NameValuePair>> params = new AtomicReference<List<NameValuePair>>();
                        // Decides the request shape under the snapshot. After a first full sync,
                        // pending acknowledgements are flushed immediately and no params are set;
                        // before it, acknowledged=all asks for every transaction. A stale snapshot
                        // abandons the round.
                        if (!snapshot.tryRunIfCurrent(new Runnable() {
                            @Override
                            public void run() {
                                if (productTransactionsInitialized) {
                                    sendPendingAcknowledgements(true);
                                } else {
                                    final List<NameValuePair> paramsList = new LinkedList<NameValuePair>();
                                    paramsList.add(new BasicNameValuePair("acknowledged", "all"));
                                    params.set(paramsList);
                                }
                            }
                        })) {
                            return false;
                        }
                        request.setParamsProvider(new ApiRequest.ParamsProvider() {
                            @Override
                            public List<NameValuePair> getParams() {
                                // Null when the transactions are already initialized; buildParams
                                // then starts from an empty list.
                                return params.get();
                            }
                        });
                        submitRequest(request, new ProductTransactionHandler(snapshot), null,
                                operationQueue.createRemoveOperationCallback("UPDATE_PRODUCT_TRANSACTIONS"));
                        return true;
                    }
                });
    }

    class ProductTransactionHandler implements JsonResponseHandler {
        private final StateAccessCoordinator.Snapshot snapshot;

        ProductTransactionHandler(StateAccessCoordinator.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public void handleResponse(final JSONObject response) throws JSONException {
            // Runs only if the snapshot is current. The payload is a signed JSON string plus a
            // signature. The string is parsed for its rewards array and broadcast unchanged
            // together with the signature.
            DeferredJsonTask deferredTask = new DeferredJsonTask() {
                @Override
                public void execute() throws JSONException {
                    lastTransactionUpdate = SystemClock.elapsedRealtime();
                    String signedData = response.getString("signed_data");
                    String signature = response.getString("signature");
                    JSONObject transactionData = new JSONObject(signedData);
                    // A null rewards field returns without marking the transactions initialized,
                    // so the next request again asks for all of them.
                    if (transactionData.isNull("rewards")) {
                        return;
                    }
                    JSONArray newTransactions = transactionData.getJSONArray("rewards");
                    // For new transactions: refresh notification info, record them, recompute and
                    // store the quantities, then broadcast. A broadcast failure is logged and does
                    // not stop initialization.
                    if (newTransactions.length() > 0) {
                        // Force a notification refresh
                        resetNotificationUpdateTime();
                        updateNotificationInfo();
                        createTransactionsFromJson(newTransactions);
                        saveProductTransactionsPrefs();
                        try {
                            broadcastProductTransactions(signedData, signature);
                        } catch (Throwable t) {
                            Log.e("EvsaVio", "Error broadcasting product transactions", t);
                        }
                    }
                    // Also reached for an empty array, so an empty first sync still counts as
                    // complete.
                    markProductTransactionsInitialized();
                }
            };
            snapshot.tryRunIfCurrent(deferredTask);
            deferredTask.rethrowError();
        }
    }

    /**
     * Marks the product transactions as synchronized with the server and persists the flag.
     */
    @SuppressLint("CommitPrefEdits")
    void markProductTransactionsInitialized() {
        // Skips the write when the flag is already set; the in-memory flag is set after the
        // preferences write has been issued.
        if (productTransactionsInitialized) return;
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( "productTransactionsInitialized", true );
        ContentUtils.writeSharedPreferences(editor);
        productTransactionsInitialized = true;
    }

    /**
     * Records each transaction of the given JSON array with the product transaction manager.
     */
    void createTransactionsFromJson(JSONArray jsonArray) throws JSONException {
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject transactionJson = jsonArray.getJSONObject(i);
            String transactionId = transactionJson.getString("transaction_id");
            String sku = transactionJson.getString("sku");
            // Each transaction counts as a quantity of 1 for its SKU.
            productTransactionManager.createTransaction(transactionId, sku, 1);
        }
    }

    /**
     * Queues the given product transaction IDs for acknowledgement with the EvsaVio server.
     * IDs that have already been acknowledged are skipped. Does nothing without a device-user key.
     *
     * @param txnIds the product transaction IDs to acknowledge
     */
    public void acknowledgeProductTransactions(final Collection<String> txnIds) {
        runOnStateThread(new Runnable() {
            @Override
            public void run() {
                if (getDeviceUserKey() == null) {
                    // Transactions cannot be acknowledged without a device-user key
                    return;
                }
                // IDs already acknowledged are skipped, and duplicates collapse because the map is
                // keyed by ID.
                for (String txnId : txnIds) {
                    if (acknowledgedTransactions.get(txnId) == null) {
                        pendingAcknowledgements.put(txnId, true);
                    }
                }
                // Not immediate: waits 10 seconds, so several calls are batched into one PUT.
                sendPendingAcknowledgements(false);
            }
        });
    }

    /**
     * Flushes the pending list of acknowledgements, immediately or after a delay.
     */
    void sendPendingAcknowledgements(boolean immediate) {
        // Returns early when nothing is pending or a send is already scheduled or running;
        // compareAndSet lets only one caller start a task.
        if (pendingAcknowledgements.isEmpty()) {
            return;
        }
        if (!productTransactionsSending.compareAndSet(false, true)) {
            return;
        }
        TimerTask timerTask = new AcknowledgeTask();
        if (immediate) {
            // An immediate run happens on the calling thread, which is the state thread when
            // updateProductTransactions is called from forceSync.
            timerTask.run();
        } else {
            timer.schedule(timerTask, 10000L);
        }
    }

    private class AcknowledgeTask extends ExceptionLoggingTimerTask {
        AcknowledgeTask() {
            super("EvsaVio");
        }

        @Override
        public void runWithErrors() {
            // Copies the pending IDs when the task runs, so IDs added after this point wait for
            // the next task.
            ApiRequest request = createRequest(ApiRequestExecutor.RequestMethod.PUT,
                    configuration.getVouchersURL(), ApiRequest.IdentificationLevel.DEVICE_USER);
            final Set<String> pending =
                    new HashSet<String>(pendingAcknowledgements.keySet());
            request.setParamsProvider(new ApiRequest.ParamsProvider() {
                public List<NameValuePair> getParams() {
                    JSONArray transactionIds = new JSONArray(pending);
                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("transaction_id", transactionIds.toString()));
                    return params;
                }
            });
            final StateAccessCoordinator.Snapshot snapshot = request.getSnapshot();
            final AtomicBoolean sent = new AtomicBoolean();
            submitRequest(request, new JsonResponseHandler() {
                public void handleResponse(JSONObject response) {
                    // The sent IDs move from pending to acknowledged only when the state version
                    // is unchanged.
                    snapshot.tryRunIfCurrent(new Runnable() {
                        public void run() {
                            for (String txnId : pending) {
                                acknowledgedTransactions.put(txnId, true);
                                pendingAcknowledgements.remove(txnId);
                            }
                            sent.set(true);
                        }
                    });
                }
            }, null, new Runnable() {
                public void run() {
                    // The guard is cleared in the completion callback so another task can start.
                    // After a success, a delayed follow-up picks up IDs queued in the meantime;
                    // after a failure, the IDs stay pending until the next acknowledge call or
                    // transaction sync.
                    productTransactionsSending.set(false);
                    if (sent.get()) {
                        // schedule another run in case new transactions came in while we were
                        // executing
                        snapshot.tryRunIfCurrent(new Runnable() {
                            @Override
                            public void run() {
                                sendPendingAcknowledgements(false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sends a local broadcast with the signed product transaction data.
     */
    void broadcastProductTransactions(String signedData, String signature) {
        Intent updateIntent = new Intent("com.evsavio.android.rewards.NOTIFY_PRODUCT_TRANSACTION");
        updateIntent.putExtra("signed_data", signedData);
        updateIntent.putExtra("signature", signature);
        ContextUtils.sendLocalBroadcast(context, updateIntent);
    }

    void requestProcessQueue() {
        // An explicit intent with an action the service handles; the service, not this class,
        // sends the queued requests.
        Intent intent = new Intent(context, AsyncHttpRequestService.class);
        intent.setAction("com.evsavio.android.http.AsyncHttpRequestService$ProcessRequestQueue");
        context.startService(intent);
    }

    /**
     * Used by deleteAllState, so requests queued for the opted-out user are dropped.
     */
    void deleteRequestQueue() {
        Intent intent = new Intent(context, AsyncHttpRequestService.class);
        intent.setAction("com.evsavio.android.http.AsyncHttpRequestService$DeleteRequestQueue");
        context.startService(intent);
    }

    /**
     * Runs the task on the state coordinator's background thread.
     */
    void runOnStateThread(Runnable task) {
        // The executor has one thread, so tasks run one at a time in submission order.
        stateCoordinator.execute(task);
    }

    ApiRequest createRequest(ApiRequestExecutor.RequestMethod method, String url,
                             ApiRequest.IdentificationLevel identificationLevel) {
        // The snapshot and the identity are captured now, not when the request is built, so a
        // request created before an opt-in change cannot be built after it.
        return ApiRequest.create(this, method, url, identificationLevel);
    }

    void submitRequest(ApiRequestExecutor.RequestBuilder builder, JsonResponseHandler responseHandler,
                       ExceptionHandler exceptionHandler, Runnable completionCallback) {
        // After each submission the flush task runs if its one-minute period has passed, starting
        // the queue service for requests queued earlier.
        apiRequestExecutor.submitAPIRequest(builder, responseHandler, exceptionHandler,
                completionCallback);
        flushRequestsTask.runIfDue(true);
    }

    /**
     * Returns the SDK's shared preferences, opening them on first use.
     */
    SharedPreferences getSharedPreferences() {
        // Opened on first use; concurrent first calls may each open it, and Context returns the
        // same object for the same file name within a process.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("com.evsavio.android.Preferences",
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * @return the configuration of this singleton instance
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Each value must be an integer, or getInt throws a JSONException, which loadDeviceUserState
     * logs.
     */
    static Map<String, Integer> jsonToQuantities(JSONObject json) throws JSONException {
        Map<String, Integer> quantities = new HashMap<String, Integer>();
        // noinspection unchecked
        Iterator<String> i = json.keys();
        while (i.hasNext()) {
            String key = i.next();
            quantities.put(key, json.getInt(key));
        }
        return quantities;
    }

    static JSONObject quantitiesToJson(Map<String, Integer> quantities) {
        // JSONObject converts the Map directly
        return new JSONObject(quantities);
    }

    /**
     * Bound to the main looper. The singleton field is set only by message 1, so a message 2
     * handled earlier does nothing.
     */
    static class MainThreadHandler extends Handler {
        private PCSingleton singleton;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    singleton = (PCSingleton) msg.obj;
                } break;
                case 2: {
                    // Removes any further queued checks, so a burst of scheduleNotificationCheck
                    // calls results in one check.
                    removeMessages(2);
                    final PCSingleton singleton = this.singleton;
                    // Rate limits are ignored here only to learn whether anything is pending;
                    // canShowNotification then decides between broadcasting now and checking again
                    // in a minute.
                    if ((singleton == null) || (singleton.getPendingNotificationIntent(true) == null)) {
                        // nothing to do
                    } else if (singleton.canShowNotification()) {
                        Context context = singleton.context;
                        final String packageName = context.getPackageName();
                        Intent intent = new Intent(
                                "com.evsavio.android.rewards.NOTIFY_PENDING_NOTIFICATION_INTENT");
                        // The broadcast carries a package URI and is limited to this app's
                        // package, so only the host app's receivers get it.
                        intent.setData(Uri.fromParts("package", packageName, null));
                        intent.setPackage(packageName);
                        context.sendBroadcast(intent);
                    } else {
                        // schedule another check in 60 seconds
                        sendEmptyMessageDelayed(2, 1000 * 60);
                    }
                } break;
                default: super.handleMessage(msg);
            }
        }
    }

    /**
     * Builds API requests whose identifying parameters depend on the opt-in state captured when
     * the request was created.
     */
    private static class ApiRequest implements ApiRequestExecutor.RequestBuilder {
        /**
         * Holds the identification level and the state snapshot taken at creation; together they
         * decide which identification parameters are added and whether the request may be built.
         */
        private final boolean debugEnabled;
        private final ApiRequestExecutor.RequestMethod method;
        private final String url;
        private final IdentificationLevel identificationLevel;
        private final StateAccessCoordinator.Snapshot snapshot;
        private final Context context;
        private final String appId;
        private final Set<String> paramNames;
        private final Map<String, String> extraParams;
        private ParamsProvider paramsProvider;

        /**
         * ANONYMOUS is always allowed, DEVICE needs opt-in, and DEVICE_USER needs opt-in and a
         * device-user key.
         */
        private enum IdentificationLevel {
            ANONYMOUS,
            DEVICE,
            DEVICE_USER
        }

        static ApiRequest create(final PCSingleton singleton, ApiRequestExecutor.RequestMethod method,
                                 String url, IdentificationLevel identificationLevel) {
            // The snapshot is taken first and the identity is read inside it, so the key and the
            // opt-in flag belong to that version. If the version changes in between, the identity
            // stays null and not opted in, and an identified request is not allowed.
            StateAccessCoordinator.Snapshot snapshot = singleton.stateCoordinator.snapshot();
            final AtomicMarkableReference<String> identity =
                    new AtomicMarkableReference<String>(null, false);
            if (identificationLevel != IdentificationLevel.ANONYMOUS) {
                snapshot.tryRunIfCurrent(new Runnable() {
                    public void run() {
                        identity.set(singleton.getDeviceUserKey(),
                                singleton.optInState.getHasOptedIn());
                    }
                });
            }
            return new ApiRequest(method, url, identificationLevel, snapshot, singleton.context,
                    singleton.configuration.getAppId(), identity.isMarked(), identity.getReference(),
                    singleton.configuration.isDebugEnabled());
        }

        ApiRequest(ApiRequestExecutor.RequestMethod method, String url,
                   IdentificationLevel identificationLevel, StateAccessCoordinator.Snapshot snapshot,
                   Context context, String appId, boolean optedIn, String deviceUserKey,
                   boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            this.method = method;
            this.url = url;
            this.identificationLevel = identificationLevel;
            this.context = context;
            this.appId = appId;
            this.snapshot = snapshot;
            // A null paramNames marks a request that the policy forbids; isAllowed checks only
            // that.
            switch (identificationLevel) {
                case ANONYMOUS:
                    paramNames = ApiRequestExecutor.ANONYMOUS_PARAMS;
                    extraParams = null;
                    break;
                case DEVICE:
                    // Opted in: the standard parameter set, without a device-user key.
                    paramNames = optedIn ? ApiRequestExecutor.STANDARD_PARAMS : null;
                    extraParams = null;
                    break;
                case DEVICE_USER:
                    // Needs both a key and opt-in; the key travels as device_user_key.
                    if (deviceUserKey != null && optedIn) {
                        paramNames = ApiRequestExecutor.ALL_PARAMS;
                        extraParams = new HashMap<String, String>();
                        extraParams.put("device_user_key", deviceUserKey);
                    } else {
                        paramNames = null;
                        extraParams = null;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized identification level: "
                            + identificationLevel);
            }
        }

        /**
         * Indicates whether the current identification policy allows this request.
         */
        public boolean isAllowed() {
            return paramNames != null;
        }

        /**
         * Builds the request, returning {@code null} if it could not be built.
         */
        public HttpUriRequest build() {
            // Policy and state-change failures are expected and logged only when debug is enabled;
            // anything else is logged as an error. Callers get null either way.
            try {
                return buildRequest();
            } catch (Throwable t) {
                if (t instanceof ApiRequestExecutor.RequestGenerationException) {
                    if (debugEnabled) {
                        Log.i("EvsaVio", "Error building request", t);
                    }
                } else {
                    Log.e("EvsaVio", "Error building request", t);
                }
                return null;
            }
        }

        public HttpUriRequest buildRequest() throws ApiRequestExecutor.RequestGenerationException {
            // Checked again at build time, so a forbidden request fails even if a caller skipped
            // isAllowed.
            if (!isAllowed()) {
                throw new ApiRequestExecutor.RequestGenerationException(new PolicyViolationException(
                        "Building a request with identification level [" + identificationLevel
                                + "] violates the current identification policy"));
            }
            List<NameValuePair> params;
            if (identificationLevel == IdentificationLevel.ANONYMOUS) {
                params = buildParams();
            } else {
                final AtomicReference<List<NameValuePair>> paramsHolder =
                        new AtomicReference<List<NameValuePair>>();
                Runnable task = new Runnable() {
                    public void run() {
                        paramsHolder.set(buildParams());
                    }
                };
                // Identified requests build their parameters under the snapshot's read lock; a
                // version change since creation aborts the build with StateChangedException.
                if (!snapshot.tryRunIfCurrent(task)) {
                    throw new ApiRequestExecutor.RequestGenerationException(new StateChangedException());
                }
                params = paramsHolder.get();
            }
            return ApiRequestExecutor.constructAPIRequest(method, appId, url, params);
        }

        private List<NameValuePair> buildParams() {
            ParamsProvider provider = getParamsProvider();
            // A missing provider or a null list both start from an empty list; the identification
            // parameters are then appended.
            List<NameValuePair> params = (provider == null) ? null : provider.getParams();
            if (params == null) {
                params = new LinkedList<NameValuePair>();
            }
            ApiRequestExecutor.addParams(context, params, paramNames, extraParams,
                    identificationLevel != IdentificationLevel.ANONYMOUS);
            return params;
        }

        /**
         * Synchronized because providers are set on one thread and read when the request is built
         * on another.
         */
        public synchronized ParamsProvider getParamsProvider() {
            return paramsProvider;
        }

        public synchronized void setParamsProvider(ParamsProvider paramsProvider) {
            this.paramsProvider = paramsProvider;
        }

        public StateAccessCoordinator.Snapshot getSnapshot() {
            return snapshot;
        }

        private static class StateChangedException extends RuntimeException {
            StateChangedException() {
                super("Privacy state changed while building the request");
            }
        }

        private static class PolicyViolationException extends RuntimeException {
            PolicyViolationException(String message) {
                super(message);
            }
        }

        private interface ParamsProvider {
            List<NameValuePair> getParams();
        }
    }

    /**
     * Lets JSON parsing run through a Runnable-only API such as tryRunIfCurrent and report its
     * exception afterwards. Only JSONException is captured; other exceptions propagate out of run.
     */
    private static abstract class DeferredJsonTask implements Runnable {
        private volatile JSONException error;

        @Override
        public void run() {
            try {
                execute();
            } catch (JSONException e) {
                error = e;
            }
        }

        public abstract void execute() throws JSONException;

        public void rethrowError() throws JSONException {
            JSONException error = this.error;
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * Owns the single state thread, a version number bumped on each opt-in change, and the set of
     * state keys whose one-time initialization has run. Readers hold the read lock while checking
     * the version, so it cannot change under them.
     */
    static class StateAccessCoordinator {
        enum StateKey {
            OPT_IN,
            DEVICE_USER
        }

        /**
         * One thread, so state tasks never run concurrently and keep submission order;
         * StateThreadExceptionHandler logs uncaught errors.
         */
        private final ExecutorService executor = ThreadUtils.createFixedThreadPool(1,
                "PCSingleton.StateAccessCoordinator", false,
                new StateThreadExceptionHandler.HandlerFactory());
        private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
        /**
         * Read and written only while holding rwLock.
         */
        int stateVersion;

        /**
         * A condition of the write lock, so waiting and signalling must hold the write lock, as
         * tryRun and awaitState do.
         */
        final Condition stateChanged = rwLock.writeLock().newCondition();
        final Set<StateKey> heldStates = new HashSet<StateKey>();

        public void incrementVersion() {
            // Taken under the write lock, so the increment waits for any block running inside
            // tryRunIfCurrent to finish.
            write(new Runnable() {
                public void run() {
                    stateVersion++;
                }
            });
        }

        /**
         * Runs the task only if the given state has not been initialized yet, then marks it as
         * initialized and wakes up waiting threads.
         */
        boolean tryRun(final StateKey key, final Runnable task) {
            // The task runs under the write lock. If it throws, the key is not marked and the
            // exception reaches the caller, so a later tryRun can run it again.
            final AtomicBoolean ran = new AtomicBoolean();
            write(new Runnable() {
                @Override
                public void run() {
                    if (heldStates.contains(key)) {
                        ran.set(false);
                    } else {
                        task.run();
                        heldStates.add(key);
                        stateChanged.signalAll();
                        ran.set(true);
                    }
                }
            });
            return ran.get();
        }

        void awaitState(StateKey key) throws InterruptedException {
            // The main thread waits at most 10 ms; any other thread waits without limit (0).
            awaitState(key, ThreadUtils.isMainThread()
                    ? 10L : 0);
        }

        void awaitState(final StateKey key, final long timeoutMillis) throws InterruptedException {
            // Main-thread callers must pass a timeout from 1 to 10 ms; 0 means unbounded and is
            // refused there.
            if (ThreadUtils.isMainThread()
                    && (timeoutMillis == 0 || timeoutMillis > 10L)) {
                throw new IllegalArgumentException("Timeout [" + timeoutMillis
                        + "] exceeds maximum main thread timeout ["
                        + 10L + "]");
            }
            if (timeoutMillis < 0) {
                throw new IllegalArgumentException("Timeout cannot be negative");
            }
            final AtomicReference<InterruptedException> interruptionHolder =
                    new AtomicReference<InterruptedException>();
            write(new Runnable() {
                @Override
                public void run() {
                    // Example: 10 ms becomes 10,000,000 ns. awaitNanos returns the time left and
                    // releases the write lock while waiting. When the time runs out, the loop just
                    // exits, so the caller cannot tell a timeout from success.
                    long timeLeft = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
                    try {
                        while (!heldStates.contains(key)) {
                            if (timeoutMillis == 0) {
                                stateChanged.await();
                            } else if (timeLeft > 0) {
                                timeLeft = stateChanged.awaitNanos(timeLeft);
                            } else {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        // Stored here and rethrown after the lock is released.
                        interruptionHolder.set(e);
                    }
                }
            });

            InterruptedException interruption = interruptionHolder.get();
            if (interruption != null) {
                throw interruption;
            }
        }

        public void execute(final Runnable task) {
            executor.execute(task);
        }

        public Snapshot snapshot() {
            return new Snapshot();
        }

        <T> T read(final Callable<T> block) {
            // Any exception from the block, checked or not, comes out wrapped in a
            // RuntimeException.
            Lock readLock = rwLock.readLock();
            readLock.lock();
            try {
                return block.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                readLock.unlock();
            }
        }

        void write(final Runnable block) {
            Lock writeLock = rwLock.writeLock();
            writeLock.lock();
            try {
                block.run();
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Remembers the version at creation. tryRunIfCurrent runs a block only while the version
         * is unchanged, holding the read lock so no increment can slip in. Blocks run there must
         * not call incrementVersion, tryRun or awaitState, because a ReentrantReadWriteLock read
         * lock cannot be upgraded to the write lock.
         */
        private class Snapshot {
            private final int version;

            Snapshot() {
                version = read(new Callable<Integer>() {
                    public Integer call() throws Exception {
                        return stateVersion;
                    }
                });
            }

            public boolean tryRunIfCurrent(final Runnable block) {
                return read(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Returns false without running the block when any opt-in change has
                        // happened since the snapshot.
                        if (version != stateVersion){
                            return false;
                        }
                        block.run();
                        return true;
                    }
                });
            }
        }

        /**
         * Logs state-thread failures under the SDK tag before the base handler processes them.
         */
        private static class StateThreadExceptionHandler extends SdkThreadExceptionHandler {
            @Override
            protected void logException(Thread thread, Throwable exception) {
                Log.e("EvsaVio", "Error executing state task", exception);
                super.logException(thread, exception);
            }

            private static class HandlerFactory implements ThreadUtils.UncaughtExceptionHandlerFactory {
                @Override
                public Thread.UncaughtExceptionHandler newUncaughtExceptionHandler() {
                    return new StateThreadExceptionHandler();
                }
            }
        }
    }

    /**
     * Adds the SDK defaults, the app ID and URL derivation to the generic configuration; CREATOR
     * rebuilds it from a Parcel for initialize(Context, Bundle).
     */
    public static class Configuration extends com.evsavio.android.util.Configuration {
        public static final Parcelable.Creator<Configuration> CREATOR = new ConfigurationCreator();
        /**
         * Compiled patterns derived from hostWhitelistJson, rebuilt in both constructors.
         */
        private transient Collection<Pattern> hostWhitelist;
        /**
         * Whether loggingApiUrl was set by properties; if not, updateUrls derives it from the
         * mode.
         */
        private boolean loggingApiUrlConfigured;

        /**
         * The defaults are overridden by the pc_settings properties resource when the app provides
         * one.
         */
        private static Configuration create(Context context, String appId) {
            return new Configuration(
                    defaultManifest(),
                    loadProperties(context),
                    appId
            );
        }

        /**
         * Each entry names a key, its type and its default; the properties resource may override
         * any of them.
         */
        private static Set<ManifestEntry<?>> defaultManifest() {
            Set<ManifestEntry<?>> entries = new HashSet<ManifestEntry<?>>();
            entries.add(new ManifestEntry<Boolean>("debug", Boolean.class, false));
            entries.add(new ManifestEntry<Boolean>("sandboxMode", Boolean.class, false));
            entries.add(new ManifestEntry<String>("apiVersion", String.class, "2"));
            entries.add(
                    new ManifestEntry<String>(
                            "productionApiUrl", String.class, "https://api.evsavio.com"
                    )
            );
            entries.add(
                    new ManifestEntry<String>(
                            "productionLoggingApiUrl", String.class, "https://events.evsavio.com/v2"
                    )
            );
            entries.add(
                    new ManifestEntry<String>(
                            "sandboxApiUrl", String.class, "https://sandbox.evsavio.com"
                    )
            );
            // No default logging URL, so updateUrls fills one in unless properties supply it.
            entries.add(new ManifestEntry<String>("loggingApiUrl", String.class, null));

            // Stored as a JSON array string, so a properties override can list several patterns.
            JSONArray hostWhitelist = new JSONArray();
            hostWhitelist.put("(?:^|\\.)evsavio\\.com$");
            entries.add(
                    new ManifestEntry<String>(
                            "hostWhitelistJson", String.class, hostWhitelist.toString()
                    )
            );
            return entries;
        }

        private static Properties loadProperties(Context context) {
            try {
                return ContextUtils.loadPropertiesFromResource(
                        context, context.getPackageName(), "pc_settings"
                );
            } catch (IOException e) {
                // A missing resource is normal and logged at info level; either way null is
                // returned and only the defaults apply.
                if (e instanceof FileNotFoundException) {
                    Log.i("EvsaVio", "Using default properties, no overrides found");
                } else {
                    Log.e("EvsaVio", "Error loading properties", e);
                }
                return null;
            }
        }

        Configuration(Parcel in) {
            // The superclass restores the stored values, then the whitelist patterns are compiled
            // again from them.
            super(in);
            initHostWhitelist();
        }

        Configuration(
                Set<ManifestEntry<?>> entries, Properties properties,
                String appId
        ) {
            super(entries, properties);
            if (appId == null) throw new NullPointerException("appId cannot be null");
            putValue("appId", appId);
            // Captured before updateUrls writes loggingApiUrl, so only a value set by properties
            // counts as configured.
            loggingApiUrlConfigured = getValue("loggingApiUrl") != null;
            updateUrls();
            initHostWhitelist();
        }

        private synchronized void initHostWhitelist() {
            // Stores an unmodifiable copy, so callers of getHostWhitelist cannot change it.
            this.hostWhitelist = Collections.unmodifiableList(
                    new ArrayList<Pattern>(parseHostWhitelist())
            );
        }

        private Collection<Pattern> parseHostWhitelist() {
            String hostWhitelistJson = getString("hostWhitelistJson");
            if (hostWhitelistJson == null) return null;
            try {
                JSONArray array = new JSONArray(hostWhitelistJson);
                int length = array.length();
                List<Pattern> whitelist = new ArrayList<Pattern>(length);
                for (int i = 0; i < length; i++) {
                    // Each array element is compiled as a regular expression; malformed JSON
                    // becomes a RuntimeException.
                    whitelist.add(Pattern.compile(array.getString(i)));
                }
                return whitelist;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the application ID
         *
         * @return the application ID
         */
        public String getAppId() {
            return getString("appId");
        }

        /**
         * @return the host whitelist patterns parsed from the hostWhitelistJson setting
         */
        public synchronized Collection<Pattern> getHostWhitelist() {
            return hostWhitelist;
        }

        /**
         * Queries whether application integration is in debug mode
         *
         * @return whether application integration is in debug mode
         */
        public boolean isDebugEnabled() {
            return getBoolean("debug");
        }

        /**
         * Indicates whether the application is running in sandbox mode
         *
         * @return whether the application is running in sandbox mode
         */
        public boolean isSandboxMode() {
            return getBoolean("sandboxMode");
        }

        void setSandboxMode(boolean enabled) {
            // The URLs depend on the mode, so they are derived again after the change.
            putValue("sandboxMode", enabled);
            updateUrls();
        }

        private void updateUrls() {
            boolean sandboxMode = isSandboxMode();
            // Example: base URL A and apiVersion 2 give the versioned URL A/v2. Without a
            // configured logging URL, sandbox mode logs to that versioned URL and production mode
            // to productionLoggingApiUrl.
            String apiUrl = sandboxMode ? sandboxApiUrl() : productionApiUrl();
            putValue("apiUrl", apiUrl);
            String versionedApiUrl = apiUrl + "/v" + getAPIVersion();
            putValue("versionedApiUrl", versionedApiUrl);

            if (!loggingApiUrlConfigured) {
                putValue("loggingApiUrl", sandboxMode
                        ? versionedApiUrl : getString("productionLoggingApiUrl")
                );
            }
        }

        public String getAPIVersion() {
            return getString("apiVersion");
        }

        public String getAPIURL() {
            return getString("apiUrl");
        }

        public String getVersionedAPIURL() {
            return getString("versionedApiUrl");
        }

        /**
         * @return the bank page
         */
        public String getBaseUrl() {
            return getAPIURL() + "/bank";
        }

        public String getShopURL() {
            return getAPIURL() + "/store";
        }

        /**
         * The logging and sessions endpoints build on loggingApiUrl. The other API endpoints build
         * on the versioned URL, except the bank and shop pages, which use the unversioned base.
         */
        public String getLoggingURL() {
            return loggingBaseUrl() + "/log";
        }

        public String getSessionsURL() {
            return loggingBaseUrl() + "/sessions";
        }

        public String getOptInURL() {
            return getVersionedAPIURL() + "/sdk_opt_in";
        }

        public String getOptInDialogURL() {
            return getOptInURL() + "/dialog";
        }

        String getSettingsURL() {
            return getVersionedAPIURL() + "/sdk_settings";
        }

        String getNotificationsURL() {
            return getVersionedAPIURL() + "/notifications";
        }

        String getRewardsURL() {
            return getVersionedAPIURL() + "/rewards";
        }

        String getVouchersURL() {
            return getVersionedAPIURL() + "/vouchers";
        }

        String getAppsURL() {
            return getVersionedAPIURL() + "/apps";
        }

        private String productionApiUrl() {
            return getString("productionApiUrl");
        }

        private String sandboxApiUrl() {
            return getString("sandboxApiUrl");
        }

        private String loggingBaseUrl() {
            return getString("loggingApiUrl");
        }

        /**
         * The Parcelable.Creator that Bundle.getParcelable uses to rebuild a Configuration.
         */
        private static class ConfigurationCreator implements Parcelable.Creator<Configuration> {
            @Override
            public Configuration createFromParcel(Parcel parcel) {
                return create(parcel);
            }

            private Configuration create(Parcel parcel) {
                return new Configuration(parcel);
            }

            @Override
            public Configuration[] newArray(int size) {
                return createArray(size);
            }

            private Configuration[] createArray(int size) {
                return new Configuration[size];
            }
        }

        /**
         * Lets initializeInstance build the configuration only when an instance has to be created.
         */
        interface ConfigurationProvider {
            Configuration provide();
        }
    }

    /**
     * Upon receiving an intent, this broadcast receiver checks for data with a scheme of "package"
     * and a scheme-specific part equal to the current package name. If both of these conditions are
     * true, the product transactions are updated.
     */
    private static class UpdateProductTransactionsReceiver extends BroadcastReceiver {
        /**
         * Matches only intents with this action and a package data URI, because the filter also
         * requires the package scheme.
         */
        public static final IntentFilter FILTER
                = new IntentFilter("com.evsavio.android.rewards.UPDATE_PRODUCT_TRANSACTIONS");
        static {
            FILTER.addDataScheme("package");
        }
        private final boolean debugEnabled;

        private UpdateProductTransactionsReceiver(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread; without an instance the broadcast is dropped.
            PCSingleton instance = PCSingleton.getInstance();
            if (instance == null) {
                Log.e("UpdateProductTransactionsReceiver",
                        "onReceive invoked without an available singleton instance");
                return;
            }
            final String action = intent.getAction();
            if (debugEnabled) {
                Log.d("UpdateProductTransactionsReceiver",
                        "Received intent with action [" + action + "]");
            }
            // The action and the package in the URI are checked again. A URI naming another
            // package is ignored silently; a missing or non-package URI is logged.
            if ((action == null)
                    || !action.equals("com.evsavio.android.rewards.UPDATE_PRODUCT_TRANSACTIONS")) {
                return;
            }

            final Uri data = intent.getData();
            if ((data != null) && data.getScheme().equals("package")) {
                if (!data.getSchemeSpecificPart().equals(context.getPackageName())) {
                    return;
                }
            } else {
                Log.e("UpdateProductTransactionsReceiver",
                        "Invalid URI [" + data + "] for action [" + action + "]");
                return;
            }

            // forceSync posts the blocking transaction update to the state thread.
            instance.forceSync();
        }
    }
}
