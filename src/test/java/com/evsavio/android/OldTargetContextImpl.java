package com.evsavio.android;

import android.content.Intent;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's part for the SDK's target SDK (16): as Android before 5.0 does, an implicit service
 * intent is let through with a warning. Robolectric's own shadow refuses it whatever the target.
 */
@Implements(className = "android.app.ContextImpl")
public class OldTargetContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        // Apps targeting 21 (Android 5.0) or above keep Robolectric's strict check, so only older
        // targets reach the warning branch.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        } else if (service.getComponent() == null && service.getPackage() == null) {
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
        }
    }
}
