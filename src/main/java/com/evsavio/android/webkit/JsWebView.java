package com.evsavio.android.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class JsWebView extends WebView {
    private final AtomicBoolean supportsJniFlag = new AtomicBoolean();
    private final Handler mainHandler;
    private Runnable initializedCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public JsWebView(Context context) {
        super(context);

        mainHandler = new Handler(context.getMainLooper());
        getSettings().setJavaScriptEnabled(true);
    }

    public void initialize() {
        final JsInterface jsInterface = new JsInterface(this);

        final String jniDetectorName = "pc_js_detector_" + new Random().nextInt(Integer.MAX_VALUE);

        final String jniDetectorCode = "function(detector) {"
           + "  if ((typeof navigator) === 'undefined'"
           + "      || (typeof navigator.javaEnabled) === 'undefined'"
           + "      || escape(navigator.javaEnabled.toString()) !== 'function%20javaEnabled%28%29%20%7B%20%5Bnative%20code%5D%20%7D') {"
           + "    window.location = 'native://setSupportsJNI?%5Bfalse%5D';"
           + "  } else {"
           + "    detector.setSupportsJNI(true);"
           + "  }"
           + "}";

        // Passes the interface's global name as the detector argument, so the script receives the
        // object that was registered below.
        String jniDetector = JsUtils.buildInvokerForFunctionWithArguments(jniDetectorCode, new String[] { jniDetectorName });

        setWebViewClient(new WebViewClientWithJSInterfaceAndControl(jsInterface, jniDetector));
        addJavascriptInterface(jsInterface, jniDetectorName);
        loadUrl("about:blank");
    }

    public boolean getSupportsJNI() {
        return supportsJniFlag.get();
    }
    
    public void setSupportsJNI(boolean supportsJni) {
        supportsJniFlag.set(supportsJni);
        // Every report, whether it comes from the interface or from the URL path, posts one
        // initialization step.
        onInitialized();
    }

    /** Only one callback can be registered at a time.  This method is NOT thread-safe. */
    public void setInitializedCallback(Runnable r) {
        initializedCallback = r;
    }
    
    protected void onInitialized() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setWebViewClient(null);

                if (initializedCallback != null) {
                    initializedCallback.run();
                }
            }
        });
    }

    public static void executeStatementWithErrorLogging(android.webkit.WebView webView, String statement, String
            errorMessagePrefix) {
        statement = JsUtils.wrapStatementWithErrorLogging(statement, errorMessagePrefix);
        statement = JsUtils.createAnonymousFunction(statement);

        // The script loads as javascript: (function(){try{...}catch(e){...}})(); so an error
        // inside it is logged and does not escape.
        webView.loadUrl("javascript: (" + statement + ")();");
    }

    private static class JsInterface {
        private final JsWebView jsWebView;

        public JsInterface(JsWebView jsWebView) {
            this.jsWebView = jsWebView;
        }

        public void setSupportsJNI(boolean supportsJni) {
            jsWebView.setSupportsJNI(supportsJni);
        }
    }
}
