package com.evsavio.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.util.MethodCacheByName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static helpers that reach View and Window APIs newer than the oldest supported API level through
 * reflection or version checks. On older levels they do nothing, and failures are logged instead
 * of thrown.
 */
public class ViewUtils {
    // Copied from android.view.View.LAYER_TYPE_*
    public static final int LAYER_TYPE_NONE = 0;
    public static final int LAYER_TYPE_SOFTWARE = 1;
    public static final int LAYER_TYPE_HARDWARE = 2;

    // Copied from android.view.View.OVER_SCROLL_*
    public static final int OVER_SCROLL_ALWAYS = 0;
    public static final int OVER_SCROLL_IF_CONTENT_SCROLLS = 1;
    public static final int OVER_SCROLL_NEVER = 2;

    /**
     * Shared by every reflective helper below; methods are looked up on View by name.
     */
    private static final MethodCacheByName methodCache = new MethodCacheByName(View.class);

    /**
     * Removes the given {@code view} from its current parent if such a parent exists and is a
     * {@link ViewGroup}.
     *
     * @param view The view to remove
     */
    public static void removeViewFromParent(View view) {
        ViewParent parent = view.getParent();
        // A detached view has a null parent, and a parent that is not a ViewGroup cannot remove
        // children. In both cases nothing happens.
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(view);
        }
    }

    /**
     * Enables hardware acceleration.
     *
     * @param activity The activity on which to enable hardware acceleration
     */
    public static void enableHardwareAcceleration(Activity activity) {
        // The hardware-accelerated window flag exists only from API 11; earlier levels return
        // without touching the window.
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * Disables hardware acceleration by re-setting the window manager of the activity's window
     * with the activity's token.  This relies on hidden APIs and may break on some versions of
     * the Android OS.
     *
     * @param activity The activity on which to disable hardware acceleration
     */
    public static void disableHardwareAcceleration(Activity activity) {
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }

        // Every failure here, including a hidden method that is missing on this OS version, is
        // logged and never thrown.
        try {
            // First try Activity#getActivityToken()
            IBinder appToken = null;
            try {
                // getActivityToken is not public, so it is looked up by declared name and made
                // accessible. Any failure falls through to the ContextImpl lookup.
                appToken = (IBinder)invokeAccessible(
                        Activity.class.getDeclaredMethod("getActivityToken"), activity);
            }
            catch (Throwable ex) {
                Log.w("ViewUtils", "Error retrieving appToken from Activity", ex);
            }

            // Fall back to ContextImpl#getActivityToken() on the root context
            if (appToken == null) {
                try {
                    ClassLoader loader = activity.getClassLoader();
                    Class<?> contextImpl = loader.loadClass("android.app.ContextImpl");
                    Context context = ContextUtils.getRootContext(activity);
                    // The second lookup only runs when the root context really is a ContextImpl;
                    // otherwise appToken stays null.
                    if (contextImpl.isInstance(context)) {
                        Method m = contextImpl.getDeclaredMethod("getActivityToken");
                        appToken = (IBinder)invokeAccessible(m, context);
                    }
                }
                catch (Throwable ex) {
                    Log.w("ViewUtils", "Error retrieving appToken from ContextImpl", ex);
                }

                // Without a token the window manager cannot be re-set, so the window is left as it
                // was.
                if (appToken == null) {
                    Log.w("ViewUtils",
                        "Unable to disable hardware acceleration for activity [" + activity + "]: " +
                        "Token retrieval failed");
                    return;
                }
            }

            Window window = activity.getWindow();
            WindowManager windowManager = window.getWindowManager();
            // The flattened component name is passed as the window manager's app name.
            String appName = activity.getComponentName().flattenToString();

            // Re-set the window manager with the retrieved token
            window.setWindowManager(windowManager, appToken, appName);
        }
        catch (Throwable ex) {
            Log.e("ViewUtils",
                "Error disabling hardware acceleration on activity [" + activity + "]", ex);
        }
    }

    /**
     * Makes the method accessible only for this one call, then clears the flag again.
     */
    private static Object invokeAccessible(Method method, Object target, Object ... args)
            throws IllegalAccessException, InvocationTargetException {
        method.setAccessible(true);
        Object result = method.invoke(target, args);
        method.setAccessible(false);
        return result;
    }

    /**
     * Determines if the hardware acceleration is enabled for the given {@code view}.
     *
     * @param view The view to query
     * @return True if hardware acceleration is enabled for the given {@code view}.  False
     * otherwise.
     */
    public static boolean isHardwareAccelerated(View view) {
        // isHardwareAccelerated exists only from API 11. API 10 and below, or any reflection
        // failure, report false.
        if (Build.VERSION.SDK_INT > 10) {
            try {
                // Null parameter types select the no-argument method.
                Method m = methodCache.getMethod("isHardwareAccelerated", (Class<?> [])null);
                return (Boolean)m.invoke(view);
            }
            catch (Throwable ex) {
                Log.e("ViewUtils", "Error determining hardware acceleration status of view [" +
                        view + "]", ex);
            }
        }

        return false;
    }

    /**
     * Sets the layer type of the given {@code view}
     *
     * @param view The affected view
     * @param layerType The new layer type
     * @param paint The paint associated with this layer type (if applicable)
     */
    public static void setLayerType(View view, int layerType, Paint paint) {
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }

        try {
            // Looked up with exact parameter types. The paint may be null.
            Method m = methodCache.getMethod("setLayerType", int.class, Paint.class);
            m.invoke(view, layerType, paint);
        }
        catch (Throwable ex) {
            Log.e("ViewUtils", "Error setting layer type for view [" + view + "]", ex);
        }
    }

    /**
     * Builds the layer of the given {@code view}.  This is a no-op below API 12.
     *
     * @param view The view on which to build the layer
     */
    public static void buildLayer(View view) {
        // buildLayer needs API 12, one level above setLayerType and isHardwareAccelerated.
        if (Build.VERSION.SDK_INT < 12) {
            return;
        }

        try {
            Method m = methodCache.getMethod("buildLayer", (Class<?> [])null);
            m.invoke(view);
        }
        catch (Throwable ex) {
            Log.e("ViewUtils", "Error building layer for view [" + view + "]", ex);
        }
    }

    /**
     * Applies one of the OVER_SCROLL_* modes on API 9 and up. Below that it returns silently, and
     * reflection errors are logged.
     */
    public static void setOverScrollMode(View view, int mode) {
        if (Build.VERSION.SDK_INT < 9) {
            return;
        }

        try {
            Method m = methodCache.getMethod("setOverScrollMode", int.class);
            m.invoke(view, mode);
        }
        catch (Throwable ex) {
            Log.e("ViewUtils", "Error setting over scroll mode for view [" + view + "]", ex);
        }
    }

    /**
     * Keeps only the size bits of screenLayout, so the result is one of the SCREENLAYOUT_SIZE_*
     * values, including UNDEFINED.
     */
    public static int getScreenSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static String screenSizeToString(int screenSize) {
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // The normal size is reported as "medium", not "normal".
                return "medium";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
        }

        // SCREENLAYOUT_SIZE_UNDEFINED and any unlisted value map here.
        return "unknown";
    }
    
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive input. For example, 3
     * dip at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
     */
    public static int dipToPixels(Context context, int dip) {
    	final float scale = context.getResources().getDisplayMetrics().density;
    	return (int)(dip * scale + 0.5f);
    }
}
