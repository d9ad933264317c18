/*
 * Forwards each overridden WebViewClient callback to a wrapped client. A subclass can override one
 * callback, do its extra work and call super to keep the wrapped behavior; WebView's
 * WaitTimingWebViewClientWrapper does this for onPageStarted. Callbacks not overridden here fall
 * back to the WebViewClient defaults, not to the wrapped client.
 */
package com.evsavio.android.webkit;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

public class WebViewClientWrapper extends WebViewClient {
    private final WebViewClient wrapped;
    
    public WebViewClientWrapper(WebViewClient wrapped) {
        // Rejecting null here lets every forwarding method dereference wrapped without a check.
        if (wrapped == null) {
            throw new NullPointerException("Client to wrap cannot be null");
        }
        
        this.wrapped = wrapped;
    }
    
    @Override
    public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
        wrapped.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onFormResubmission(android.webkit.WebView view, Message dontResubmit, Message resubmit) {
        wrapped.onFormResubmission(view, dontResubmit, resubmit);
    }

    @Override
    public void onLoadResource(android.webkit.WebView view, String url) {
        wrapped.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        // Forwarding the page finish lets a wrapped WebViewClientWithJSInterfaceAndControl still
        // run its script.
        wrapped.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        wrapped.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        wrapped.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {
        wrapped.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
        wrapped.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent evt) {
        wrapped.onUnhandledKeyEvent(view, evt);
    }

    @Override
    public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent evt) {
        return wrapped.shouldOverrideKeyEvent(view, evt);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return wrapped.shouldOverrideUrlLoading(view, url);
    }
}
