/*
 * Lets an activity switch hardware acceleration at runtime by storing the choice in its own intent
 * and restarting. The setting is an intent extra that defaults to on, and handleOnCreate applies
 * it through ViewUtils each time the activity is created. restart calls recreate through
 * methodCache on API levels above 10; otherwise it saves instance state into the intent, finishes,
 * and starts itself again. onCreate and onPostCreate then read that saved Bundle back from the
 * intent when the platform supplies none.
 */
package com.evsavio.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.evsavio.android.Util;
import com.evsavio.android.util.MethodCacheByName;
import com.evsavio.android.view.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class HardwareAcceleratedActivity extends Activity {
    public static final String EXTRA_HARDWARE_ACCELERATION_ENABLED =
            "hardwareAccelerationEnabled";
    public static final String EXTRA_SAVED_STATE = "state";
    private static final MethodCacheByName methodCache =
            new MethodCacheByName(Activity.class);
    /**
     * Set in onDestroy and checked by the UI-thread work posted from
     * setHardwareAccelerationEnabled.
     */
    private boolean destroyed;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A relaunch started by restart gets no saved state from the platform, so the Bundle
        // stored in the intent is used instead.
        if (savedInstanceState == null) {
            savedInstanceState = getSavedStateFromIntent();
        }
        
        handleOnCreate(savedInstanceState);
    }
    
    protected void handleOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (isHardwareAccelerationEnabled()) {
            ViewUtils.enableHardwareAcceleration(this);
        } else {
            ViewUtils.disableHardwareAcceleration(this);
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onRestoreInstanceState is called by hand only for the Bundle from the intent; when the
        // platform supplies a Bundle, the platform restores state itself.
        if (savedInstanceState == null) {
            savedInstanceState = getSavedStateFromIntent();
            
            if (savedInstanceState != null) {
                onRestoreInstanceState(savedInstanceState);
            }
        }
        
        handleOnPostCreate(savedInstanceState);
    }
    
    protected void handleOnPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        destroyed = true;
    }
    
    protected Bundle getSavedStateFromIntent() {
        return getIntent().getBundleExtra(EXTRA_SAVED_STATE);
    }
    
    public void restart() {
        // recreate is used only above API level 10, and any failure invoking it falls through to
        // the relaunch path below.
        if (Build.VERSION.SDK_INT > 10) {
            try {
                Method m = methodCache.getMethod("recreate", null);
                m.invoke(this);
                return;
            } catch (Throwable e) {
                Log.e("HardwareAcceleratedActivity",
                        "Error invoking recreate method", e);
            }
        }
        
        Intent intent = getIntent();
        Bundle savedInstanceState = new Bundle();
        
        // The saved state goes into the intent, so the new instance receives it through
        // getSavedStateFromIntent.
        onSaveInstanceState(savedInstanceState);
        intent.putExtra(EXTRA_SAVED_STATE, savedInstanceState);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        // Together with FLAG_ACTIVITY_NO_ANIMATION, overridePendingTransition(0, 0) makes the
        // finish and relaunch run without transition animations.
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }
    
    public boolean isDestroyed() {
        return destroyed;
    }
    
    public void setHardwareAccelerationEnabled(boolean enabled) {
        setHardwareAccelerationEnabled(enabled, null);
    }
    
    public void setHardwareAccelerationEnabled(final boolean enabled,
            JSONObject criteria) {
        try {
            // A null criteria applies the change on every device; otherwise
            // Util.deviceMatchesFilter decides, and a JSONException from it becomes an
            // IllegalArgumentException.
            if (criteria == null ||
                    Util.deviceMatchesFilter(criteria)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Restarts only if the activity is still alive and the value actually
                        // changes, so repeated calls with the same value do nothing.
                        if (!isDestroyed() &&
                                isHardwareAccelerationEnabled() != enabled) {
                            onHardwareAccelerationStateChangeRequested(enabled);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "Malformed filter criteria", e);
        }
    }
    
    protected void onHardwareAccelerationStateChangeRequested(boolean enabled) {
        Intent intent = getIntent();
        intent.putExtra(
                EXTRA_HARDWARE_ACCELERATION_ENABLED, enabled);
        setIntent(intent);
        
        restart();
    }
    
    public boolean isHardwareAccelerated() {
        if (!isHardwareAccelerationEnabled() ||
                !supportsHardwareAcceleration()) {
            return false;
        }
        
        View contentView = findViewById(android.R.id.content);
        
        // A missing content view, or one without a window token, is not attached yet, so the
        // requested setting is taken as the answer.
        if (contentView == null || contentView.getWindowToken() == null) {
            return true;
        } else {
            // Once the content view is attached, report its actual state
            return ViewUtils.isHardwareAccelerated(contentView);
        }
    }
    
    private final boolean isHardwareAccelerationEnabled() {
        return getIntent().getBooleanExtra(
                EXTRA_HARDWARE_ACCELERATION_ENABLED, true);
    }
    
    private final boolean supportsHardwareAcceleration() {
        return Build.VERSION.SDK_INT > 10;
    }
}
