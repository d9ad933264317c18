/*
 * Runs posted tasks on the Handler's looper only while the view has a window token, and otherwise
 * either drops or queues them; queued tasks run in insertion order when onAttachedToWindow fires.
 */
package com.evsavio.android.webkit;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

public class WebViewWithAttachQueue extends WebView {
  private final Handler handler;
  private List<Runnable> pendingRunnables;

  public WebViewWithAttachQueue(Context context) {
    this(context, 0);
  }

  public WebViewWithAttachQueue(Context context, long callbackProxyWaitTimeoutMilliseconds) {
    super(context, callbackProxyWaitTimeoutMilliseconds);
    handler = new Handler();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The list stays null until something is queued; each task is removed before it runs, so one
    // that throws leaves only the later tasks queued.
    if (pendingRunnables != null) {
      while (!pendingRunnables.isEmpty()) {
        pendingRunnables.remove(0).run();
      }
    }
  }

  public void postIfAttached(final Runnable r) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (getWindowToken() != null) {
          r.run();
        }
      }
    });
  }

  /**
   * Attachment is checked when the posted task runs, not when it is posted.
   */
  public void postWhenAttached(final Runnable r) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (getWindowToken() == null) {
          queueUntilAttached(r);
        } else {
          r.run();
        }
      }
    });
  }

  private void queueUntilAttached(Runnable r) {
    if (pendingRunnables == null) {
      pendingRunnables = new LinkedList<Runnable>();
    }
    pendingRunnables.add(r);
  }
}
