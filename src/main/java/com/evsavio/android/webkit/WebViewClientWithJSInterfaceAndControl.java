package com.evsavio.android.webkit;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class WebViewClientWithJSInterfaceAndControl extends WebViewClientWithJSInterface {
    private final AtomicReference<String> pendingControl;
    
    public WebViewClientWithJSInterfaceAndControl(Object jsInterface, String jsControl) {
        this(jsInterface, jsControl, false);
    }
    
    public WebViewClientWithJSInterfaceAndControl(Object jsInterface, String jsControl, boolean debug) {
        super(jsInterface, debug);

        pendingControl = new AtomicReference<String>(jsControl);
    }

    @Override
    public void onPageFinished(final android.webkit.WebView view, String url) {
        // getAndSet(null) takes the script atomically, so it runs at most once even if two page
        // finishes overlap.
        final String control = pendingControl.getAndSet(null);
        if (control == null) {
            return;
        }
        
        if (debug) {
            Log.d("WebViewClientWithJSInterfaceAndControl", logMsgPrefix + "Scheduling execution of JS control");
        }
        
        // Posting to the main looper runs the script after this callback returns, on the thread
        // that owns the view.
        new Handler(view.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (debug) {
                    Log.d("WebViewClientWithJSInterfaceAndControl", logMsgPrefix + "Executing JS control [" + control + "]");
                }
                
                view.loadUrl("javascript:" + control);
            }
        });
    }
}
