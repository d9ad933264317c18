package com.evsavio.android.webkit;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.evsavio.android.Util;
import com.evsavio.android.view.ViewUtils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebView that can force redraws on a timer by toggling its visibility. The default period
 * depends on the API level and on hardware acceleration.
 */
public class OptimizedWebView extends WebViewWithAttachQueue {
    
    private Timer redrawTimer;
    private TimerTask redrawTask;
    
    /** The actual period of the redraw Timer */
    private long activePeriod;
    /**
     * Period in ms requested by the latest configuration; scheduleRedraw brings activePeriod in
     * line with it. A value of 0 means no periodic redraw.
     */
    private long targetPeriod;
    private boolean hardwareAccelerated;
    private boolean appendRedrawElement;
    private String redrawElementId;
    private final Runnable redrawRunnable;
    
    public OptimizedWebView(Context context) {
        // A timeout of 0 disables WebView's wait timer. The single-argument WebView constructor
        // instead uses its 2000 ms default.
        this(context, 0l);
    }
    
    public OptimizedWebView(Context context, long callbackProxyWaitTimeout) {
        super(context, callbackProxyWaitTimeout);
        
        ViewUtils.setOverScrollMode(this, ViewUtils.OVER_SCROLL_NEVER);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                int action = evt.getAction();
                // Taking focus on touch lets the page receive key input. Returning false leaves
                // the event to normal touch handling.
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) && !v.hasFocus()) {
                    v.requestFocus();
                }
                
                return false;
            }
        });

        redrawRunnable = new Runnable() {
            @Override
            public void run() {
                // Views that are not shown skip the redraw entirely.
                if (isShown()) {
                    if (appendRedrawElement) {
                        if (redrawElementId == null) {
                            // The id is created once and reused, so each run replaces the previous
                            // element instead of adding another.
                            redrawElementId = "pc_native_redraw_" + Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
                        }
                        
                        String script =
                               "var prev = document.getElementById(idStr);"
                            +  "if (prev) document.body.removeChild(prev);"
                            +  "var e = document.createElement('div');"
                            +  "e.id = idStr;"
                            +  "e.style.width = e.style.height = e.style.margin = '0px';"
                            +  "document.body.appendChild(e);";

                        String idStr = JSONObject.quote(redrawElementId);
                        // Replaces every occurrence of the placeholder with the quoted id.
                        script = script.replace("idStr", idStr);

                        JsWebView.executeStatementWithErrorLogging(OptimizedWebView.this, script, "Error appending redraw " +
                            "element");
                    }

                    // Toggle visibility to force a redraw
                    setVisibility(View.INVISIBLE);
                    setVisibility(View.VISIBLE);
                }
            }
        };
        
        // Applies the device default unconditionally once the view is attached.
        setRedrawConfiguration(-1l, null, null);
    }
    
    @Override
    protected void onAttachedToWindow() {
        // Redraw configuration compares against this value, so it is refreshed on every attach.
        hardwareAccelerated = ViewUtils.isHardwareAccelerated(this);
        
        super.onAttachedToWindow();
        
        ViewUtils.setLayerType(this, ViewUtils.LAYER_TYPE_NONE, null);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Releases the timer while detached. Resetting activePeriod to 0 makes scheduleRedraw
        // restart with targetPeriod on reattach; if targetPeriod is 0, nothing restarts.
        if (redrawTimer != null) {
            redrawTimer.cancel();
            redrawTimer = null;
            redrawTask = null;
            activePeriod = 0l;

            // Reschedule the redraw task once this view is attached again
            postWhenAttached(new Runnable() {
                @Override
                public void run() {
                    scheduleRedraw();
                }
            });
        }
        super.onDetachedFromWindow();
    }
    
    /** Triggers the creation of a new redraw task if necessary. */
    private void scheduleRedraw() {
        // If the timer rates are already in sync, exit
        if (activePeriod == targetPeriod) {
            return;
        }

        // If we're in the process of reconfiguring, stop the current task
        if (redrawTask != null) {
            redrawTask.cancel();
            redrawTask = null;
        }

        // The timer rate is now in sync
        activePeriod = targetPeriod;

        // A period of 0 disables periodic redraws
        if (activePeriod == 0l) {
            return;
        }

        if (redrawTimer == null) {
            // A daemon timer, so it does not keep the process alive.
            redrawTimer = new Timer("OptimizedWebView.RedrawTimer", true);
        }

        redrawTask = new TimerTask() {
            @Override
            public void run() {
                requestRedraw();
            }
        };

        // The first redraw runs after one period, then every period. For example, the 250 ms
        // default gives redraws at 250, 500, 750 ms and so on.
        redrawTimer.schedule(redrawTask, activePeriod, activePeriod);
    }

    /**
     * Configures redrawing behavior for this {@link OptimizedWebView}.  The configuration is
     * only applied if this device matches the given {@code filter}.
     *
     * @param period The redraw period in milliseconds.  Use {@code -1} to select this device's
     *  default, or {@code 0} to disable periodic redraws.
     * @param appendElement Indicates if a small empty {@code DIV} element should be appended and
     *  removed when triggering the redraw.  Set to {@code null} to enable it only on API 11 to 13,
     *  {@code true} to enable, {@code false} to disable.
     * @param filter If set, device properties to use to determine if this configuration should be
     *  applied.  Set to {@code null} to unconditionally apply this configuration.  See {@link
     *  Util#deviceMatchesFilter(JSONObject)}.
     * @throws IllegalArgumentException If {@code period} is below {@code -1} or {@code filter} is
     *  malformed
     */
    public void setRedrawConfiguration(long period, Boolean appendElement, JSONObject filter) {
        // -1 is the only negative value allowed; it selects the default period.
        if (period < -1l) {
            throw new IllegalArgumentException("Invalid period: " + period);
        }

        // When not given, the extra element is appended only on API 11 to 13.
        final boolean appendElementFlag = appendElement == null
                ? Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 14
                : appendElement;
        // Carries the optional hardware filter into the deferred runnable. It stays null when
        // there is no filter or the key is absent.
        final AtomicReference<Boolean> hardwareFilterRef = new AtomicReference<Boolean>(null);
        
        // Filter the desired redraw configuration
        if (filter != null) {
            try {
                if (!Util.deviceMatchesFilter(filter)) {
                    return;
                }
            
                // isNull is also true when the key is missing, so the hardware check then does not
                // apply.
                if (!filter.isNull("isHardwareAccelerated")) {
                    hardwareFilterRef.set(filter.getBoolean("isHardwareAccelerated"));
                }
            }
            catch (JSONException e) {
                throw new IllegalArgumentException("Malformed filter criteria", e);
            }
        }
        
        // Deferred until attached, because hardwareAccelerated is only read on attach.
        postWhenAttached(new Runnable() {
            @Override
            public void run() {
                Boolean hardwareFilter = hardwareFilterRef.get();
                
                // If the configuration specified the hardware acceleration filter, make sure it
                // matches
                if (hardwareFilter != null && hardwareAccelerated != hardwareFilter) {
                    // A mismatch leaves the current redraw configuration unchanged.
                    return;
                }
                
                // Select the most appropriate setting
                long redrawPeriod = period;
                // The defaults are 100 ms for hardware-accelerated views below API 16, and
                // otherwise 250 ms on API 11 to 15. Every other case gets 0, which disables
                // redraws. For example, a software-rendered view on API 14 gets 250 ms.
                if (period == -1l) {
                    // The default depends on hardware acceleration and the API level
                    if (hardwareAccelerated && Build.VERSION.SDK_INT < 16) {
                        redrawPeriod = 100l;
                    }
                    else {
                        if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 16) {
                            redrawPeriod = 250l;
                        }
                        else {
                            redrawPeriod = 0l;
                        }
                    }
                }
                
                targetPeriod = redrawPeriod;
                appendRedrawElement = appendElementFlag;
                
                scheduleRedraw();
            }
        });
    }
    
    /**
     * Called from the timer thread. It posts the redraw through postIfAttached rather than
     * touching the view directly.
     */
    void requestRedraw() {
        postIfAttached(redrawRunnable);
    }
}
