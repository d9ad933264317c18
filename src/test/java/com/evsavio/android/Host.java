package com.evsavio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Android host under Robolectric: runs the services and activities that the SDK starts,
 * and turns the main looper.
 */
public class Host {
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    /** Forgets the SDK instance of an earlier test, whose application is gone. */
    public static void reset() throws Exception {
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
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
                service = controller.create().get();
                services.put(cls, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Turns the main looper and runs started services until the condition holds. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** Starts the next activity that was started, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNextActivity() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) return null;
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
