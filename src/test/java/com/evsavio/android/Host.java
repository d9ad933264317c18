package com.evsavio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsavio.android.http.AsyncHttpRequestService;
import com.evsavio.android.optin.NativeOptInActivity;
import com.evsavio.example.ExampleHostActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the Android host under Robolectric: runs the services and activities that the SDK starts,
 * and turns the main looper.
 */
public class Host {
    /**
     * One instance per service class lives through a test, so state a service keeps between starts
     * survives. reset() clears them.
     */
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    /** Forgets the SDK instance of an earlier test, whose application is gone. */
    public static void reset() throws Exception {
        // The static field outlives each test's application, so it is cleared by reflection.
        Field instance = PCSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        services.clear();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs each service start that the SDK asked for, one instance per service class. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Only explicit intents for this package can be built as local services. Any other
            // intent is dropped.
            if (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                continue;
            }
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
                service = controller.create().get();
                services.put(cls, service);
            }
            // Every start is delivered with flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Asks the request service to send its queue, as its alarm does. */
    public static void processRequestQueue() {
        app().startService(new Intent(app(), AsyncHttpRequestService.class)
                .setAction(AsyncHttpRequestService.ACTION_PROCESS_REQUEST_QUEUE));
    }

    /**
     * Delivers a system broadcast to the receivers that the manifest declares for it, as the
     * system does; Robolectric registers those receivers without their data filters.
     */
    public static void sendSystemBroadcast(Intent intent) throws Exception {
        // Each delivery builds a new receiver through its no-argument constructor.
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver =
                    (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
            receiver.onReceive(app(), intent);
        }
    }

    /** Asks the request service to send its queue, as its alarm does, until the condition holds. */
    public static boolean awaitSent(final Callable<Boolean> condition) throws Exception {
        return await(() -> {
            // The queue is asked to send before every check, so requests queued after the first
            // pass still go out.
            processRequestQueue();
            return condition.call();
        });
    }

    /** Turns the main looper and runs started services until the condition holds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds. Each pass idles the main looper, then runs the services it
        // started, then checks the condition. The sleep gives background threads time to progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** Launches the example host, which initializes the SDK. */
    public static PCSingleton launch() {
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        return PCSingleton.getInstance();
    }

    /**
     * Waits for the SDK's opt-in prompt, which the host starts, and answers it as the user.
     *
     * @return the SDK, with a device user key when the user allowed
     */
    public static PCSingleton answerOptIn(boolean allow) throws Exception {
        // The wait uses peek so the intent stays queued for startNextActivity to take.
        if (!await(() -> shadowOf(app()).peekNextStartedActivity() != null)
                || !(startNextActivity() instanceof NativeOptInActivity)) {
            throw new AssertionError("No opt-in prompt was started");
        }
        // The latest alert is the opt-in prompt. Positive allows and negative denies.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        final PCSingleton pc = PCSingleton.getInstance();
        // The device user key is awaited only when allowing. A denial returns at once.
        if (allow && !await(() -> pc.getDeviceUserKey() != null)) {
            throw new AssertionError("No device user key");
        }
        return pc;
    }

    /** The web view that an SDK screen shows. */
    public static WebView webView(Activity activity) {
        return webView(activity.findViewById(android.R.id.content));
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // The search is depth-first and returns the first web view found, or null if there is
        // none.
        for (int i = 0; (view instanceof ViewGroup) && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The SDK's state that its screens change, for tests outside its package. */
    public static String deviceUserKey() {
        return PCSingleton.getInstance().getDeviceUserKey();
    }

    public static String pendingNotificationUrl() {
        return PCSingleton.getInstance().getPendingNotificationUrl();
    }

    /**
     * Whether the first voucher sync is done and no sync is in flight; a sync asked for while one
     * is in flight is dropped.
     */
    public static boolean productTransactionsInitialized() {
        PCSingleton pc = PCSingleton.getInstance();
        // Both parts must hold: the first sync is recorded, and no update operation is queued.
        return pc.getSharedPreferences().getBoolean("productTransactionsInitialized", false)
                && !pc.operationQueue.containsOperation("UPDATE_PRODUCT_TRANSACTIONS");
    }

    public static boolean notificationRateLimited() {
        return PCSingleton.getInstance().isNotificationRateLimited();
    }

    /** Starts the next activity that was started, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNextActivity() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Returns null when nothing was started. The intent must name a component.
        if (intent == null) return null;
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
