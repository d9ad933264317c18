package com.evsavio.android.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides the following additional features:
 * <ul>
 * <li>a wait timer that, after a URL load, periodically unblocks the WebCore thread until the
 *  page starts loading.</li>
 * </ul>
 */
public class WebView extends android.webkit.WebView {
    /**
     * Interval in ms between WebCore unblock attempts, including the delay before the first one. A
     * value of 0 disables the wait timer.
     */
    private final long waitTimeout;
    private Timer waitTimer;
    private TimerTask waitTask;
    private boolean hasWebViewClient;
    
    public WebView(Context context) {
        this(context, -1l);
    }
    
    public WebView(Context context, long callbackProxyWaitTimeout) {
        super(context);
        if (callbackProxyWaitTimeout < -1l)
            throw new IllegalArgumentException(
                "callbackProxyWaitTimeout must be in the range [-1, Long.MAX_VALUE]");
        
        // A timeout of -1 becomes 2000 ms; a timeout of 0 stays 0 and disables waiting.
        waitTimeout = callbackProxyWaitTimeout == -1l ? 2000l : callbackProxyWaitTimeout;
    }
    
    @Override
    public void destroy() {
        super.destroy();

        // Stops the timer thread. A later loadUrl would create a new one.
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTask = null;
            waitTimer = null;
        }
    }
    
    /**
     * Sets the current WebViewClient.  If a wait timeout is configured, the client (or a default
     * one if none is given) is wrapped so that starting a page cancels the wait timer.
     * 
     * @param client
     *            An implementation of WebViewClient that is called for various
     *            events.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Even a null client is wrapped, so onPageStarted always reaches the wrapper that cancels
        // the wait task.
        if (waitTimeout > 0) {
            client = new WaitTimingWebViewClientWrapper(client == null ? new WebViewClient() : client);
        }
        
        super.setWebViewClient(client);
        // Always true while waitTimeout > 0, because the wrapper replaces null.
        hasWebViewClient = client != null;
    }
    
    /**
     * Loads the given URL.
     * 
     * @param url
     *            The URL of the resource to load.
     */
    @Override
    public void loadUrl(String url) {
        if (waitTimeout > 0) {
            if (waitTimer == null) {
                waitTimer = new Timer("WebViewWaitTimer", true);
            }
            
            // Installs the wrapper, so a page start can cancel the task even if no client was ever
            // set.
            if (!hasWebViewClient) {
                setWebViewClient(null);
            }
            
            // Only one wait task exists at a time; a new load replaces the previous one.
            cancelWaitTimer();
            waitTask = new WebCoreUnblockTask();
        }
        
        super.loadUrl(url);
        
        if (waitTask != null) {
            // The task repeats every waitTimeout ms until a page starts, stopLoading or destroy
            // runs, or the task cancels itself.
            waitTimer.schedule(waitTask, waitTimeout, waitTimeout);
        }
    }

    /**
     * Stops loading this {@link WebView}.
     */
    @Override
    public void stopLoading() {
        cancelWaitTimer();
        super.stopLoading();
    }

    /**
     * Cancels only the task. The timer thread is kept for later loads.
     */
    void cancelWaitTimer() {
        if (waitTask != null) {
            waitTask.cancel();
            waitTask = null;
        }
    }

    private class WaitTimingWebViewClientWrapper extends WebViewClientWrapper {
        private WaitTimingWebViewClientWrapper(WebViewClient wrapped) {
            super(wrapped);
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            cancelWaitTimer();
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Periodically unblocks the WebCore thread.  Cancels itself once the thread can't be found
     * or unblocked.
     */
    private static class WebCoreUnblockTask extends TimerTask {
        @Override
        public void run() {
            Thread webCoreThread = WebViewUtils.getWebCoreThread();
            if (webCoreThread == null || !WebViewUtils.unblockWebCoreThread(webCoreThread)) {
                // Cancelling stops only future runs of this task; the timer itself keeps running.
                cancel();
            }
        }
    }
}
