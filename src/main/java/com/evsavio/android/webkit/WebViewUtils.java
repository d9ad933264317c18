package com.evsavio.android.webkit;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.evsavio.android.http.Rfc2109Utils;
import com.evsavio.android.net.UriUtils;
import com.evsavio.android.util.ThreadUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for reading WebView cookies, locating the WebCore thread, and tearing down
 * WebViews; the two static caches are filled lazily and never reset.
 */
public class WebViewUtils {
  private static Thread webCoreThread;
  private static Boolean accessibilityInjectorAvailable;

  /**
   * Gets a cookie if it exists in the CookieManager, otherwise returns null.
   * @param mgr
   * @param url
   * @param cookieName
   * @return
   */
  public static Cookie getCookie(CookieManager mgr, String url, String cookieName) {
    List<Cookie> cookies = getCookies(mgr, url);

    for (Cookie cookie : cookies) {
      // The name match ignores case, and the first matching cookie in header order wins when
      // several share a name.
      if (cookie.getName().equalsIgnoreCase(cookieName)) {
        return cookie;
      }
    }

    return null;
  }

  /**
   * Gets a list of RFC-2109 compatible cookies for a given URL if any exist.
   * Otherwise, returns an empty list.
   * @param mgr
   * @param url
   * @return The cookies for the given URL, if any.
   */
  public static List<Cookie> getCookies(CookieManager mgr, String url) {
    String cookieHeaderValue = mgr.getCookie(url);
    List<Cookie> cookies;

    if (cookieHeaderValue == null) {
      // Every path returns a list, never null, so callers can iterate the result without a null
      // check.
      cookies = new ArrayList<Cookie>(0);
    } else {
      try {
        cookies = Rfc2109Utils.parseCookieHeaderValue(cookieHeaderValue);
      } catch (Throwable t) {
        Log.e("WebViewUtils", "Error retrieving cookies for url [" + url + "]", t);
        cookies = new ArrayList<Cookie>(0);
      }
    }

    return cookies;
  }

  /**
   * Retrieves a URI encoded cookie value and decodes it using {@code UTF-8}.
   * @param mgr
   * @param url
   * @param cookieName
   * @return
   */
  public static String getURIEncodedCookieValue(CookieManager mgr, String url, String cookieName) {
    String valueString = null;
    Cookie cookie = getCookie(mgr, url, cookieName);

    if (cookie != null) {
      try {
        // URLDecoder also turns '+' into a space, so a value such as "a+b%21" decodes to "a b!".
        valueString = URLDecoder.decode(cookie.getValue(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e("WebViewUtils", "Unable to URI decode cookie value", e);
      }
    }

    return valueString;
  }

  /**
   * Retrieves and URI encoded JSON object value from the cookie with the given name from the
   * current CookieManager if the given URL matches the host whitelist.
   * @param hostWhitelist
   * @param mgr
   * @param url
   * @param cookieName
   * @return Returns the deserialized {@link JSONObject} from the given cookie name or
   *         {@code null} if the specified cookie does not exist.
   * @throws JSONException Thrown if the specified cookie does not contain a valid
   *         {@link JSONObject}.
   */
  public static JSONObject getUntaintedJsonObjectFromCookie(
      Collection<Pattern> hostWhitelist,
      CookieManager mgr,
      String url,
      String cookieName) throws JSONException {
    JSONObject cookieValue = null;

    // The cookie is read only when the URL's host passes the whitelist; a host outside it yields
    // null, the same as a missing cookie.
    if (UriUtils.uriMatchesHostWhitelist(url, hostWhitelist)) {
      String encodedCookieValue = getURIEncodedCookieValue(mgr, url, cookieName);
      if (encodedCookieValue != null) {
        // A cookie that is present but not a JSON object throws JSONException instead of returning
        // null.
        cookieValue = new JSONObject(encodedCookieValue);
      }
    }

    return cookieValue;
  }

  public static Thread getWebCoreThread() {
    // The search runs on every call until a match is found, so a null result here is not cached
    // and later calls scan the threads again.
    if (webCoreThread == null) {
      ThreadUtils.instrumentAllThreads(
          new ThreadUtils.ThreadInstrumenter() {
            @Override
            public void instrumentThread(Thread thread) {
              // Once a match is recorded, the remaining threads are skipped cheaply.
              if (webCoreThread != null) {
                return;
              }

              for (StackTraceElement st : thread.getStackTrace()) {
                // The thread is identified by its stack containing the run method of this
                // framework class; where the class does not exist, nothing matches and null is
                // returned.
                if (st.getClassName().equals("android.webkit.WebViewCore$WebCoreThread") &&
                    st.getMethodName().equals("run")) {
                  webCoreThread = thread;
                  break;
                }
              }
            }
          });
    }

    return webCoreThread;
  }

  /**
   * Inspects a {@link Thread}'s exact stack trace to determine if it is currently blocked waiting
   * on a callback from the UI thread.
   * @param thread
   * @return
   */
  public static boolean webCoreThreadIsWaitingOnUiThreadCallback(Thread thread) {
    boolean inCallbackProxy = false;
    StackTraceElement[] stackTrace = thread.getStackTrace();

    // The thread must be parked in Object.wait at the top of its stack, and that wait must sit
    // somewhere under CallbackProxy.
    if (stackTrace.length < 2) {
      return false;
    } else {
      StackTraceElement top = stackTrace[0];

      if (!top.getClassName().equals("java.lang.Object") || !top.getMethodName().equals("wait")) {
        return false;
      }

      for (StackTraceElement st : stackTrace) {
        if (st.getClassName().equals("android.webkit.CallbackProxy")) {
          inCallbackProxy = true;
          break;
        }
      }

      return inCallbackProxy;
    }
  }

  public static boolean unblockWebCoreThread(Thread thread) {
    boolean interrupted;

    if (webCoreThreadIsWaitingOnUiThreadCallback(thread)) {
      // Interrupting breaks the wait so the thread stops blocking on a UI callback that may never
      // come.
      thread.interrupt();
      interrupted = true;
    } else {
      interrupted = false;
    }

    return interrupted;
  }

  public static void destroyWebView(final android.webkit.WebView webView) {
    if (isAccessibilityInjectorAvailable()) {
      // Disable JavaScript on WebViewClassic-backed views before they are destroyed.
      WebSettings settings = webView.getSettings();

      if (settings != null && settings.getJavaScriptEnabled()) {
        // The class lookup runs on every destroy call; unlike the injector check, its result is
        // not cached.
        Class<?> clazz = getWebViewClassicClass();

        if (clazz != null) {
          Object provider = null;

          try {
            Method getProviderMethod =
                webView.getClass().getMethod("getWebViewProvider");
            provider = getProviderMethod.invoke(webView);
          } catch (Throwable t) {
            // A missing getWebViewProvider method is expected on some platform versions, so it is
            // not logged.
            if (!(t instanceof NoSuchMethodException)) {
              Log.w(
                  "WebViewUtils", "Unable to determine WebView provider class " +
                  "due to unexpected exception", t);
            }
          }

          // isInstance is false for a null provider, so JavaScript stays enabled when the provider
          // could not be found.
          if (clazz.isInstance(provider)) {
            try {
              settings.setJavaScriptEnabled(false);
            } catch (Throwable t) {
              Log.i("WebViewUtils", "WebView threw exception disabling JavaScript during shutdown", t);
            }
          }
        }
      }
    }

    webView.stopLoading();
    // The Handler binds to the calling thread's Looper, so this method must be called on a thread
    // that has one. destroy runs one second later, after stopLoading.
    new Handler().postDelayed(
        new Runnable() {
          @Override
          public void run() {
            webView.destroy();
          }
        },
        1000L);
  }

  public static void destroyReferencedWebView(AtomicReference<android.webkit.WebView> webViewRef) {
    // getAndSet clears the reference atomically, so concurrent callers destroy a given view at
    // most once.
    android.webkit.WebView webView = webViewRef.getAndSet(null);
    if (webView != null) {
      destroyWebView(webView);
    }
  }

  private static Class<?> getWebViewClassicClass() {
    String name = "android.webkit.WebViewClassic";
    Class<?> clazz;

    try {
      clazz = Class.forName(name);
    } catch (Throwable t) {
      if (!(t instanceof ClassNotFoundException)) {
        Log.e("WebViewUtils", "Error retrieving WebViewClassic class " + name, t);
      }
      clazz = null;
    }

    return clazz;
  }

  private static boolean isAccessibilityInjectorAvailable() {
    if (accessibilityInjectorAvailable == null) {
      // SDK levels of 14 and below are treated as lacking the injector without looking up the
      // class.
      if (Build.VERSION.SDK_INT > 14) {
        String className = "android.webkit.AccessibilityInjector";

        try {
          Class.forName(className);
          accessibilityInjectorAvailable = true;
        } catch (ClassNotFoundException e) {
          accessibilityInjectorAvailable = false;
        } catch (Throwable t) {
          // Just bias toward true
          accessibilityInjectorAvailable = true;
          Log.e(
              "WebViewUtils",
              "Error retrieving accessibility injector class " + className,
              t);
        }
      } else {
        accessibilityInjectorAvailable = false;
      }
    }

    return accessibilityInjectorAvailable;
  }
}
