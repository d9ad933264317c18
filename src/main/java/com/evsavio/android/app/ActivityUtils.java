/*
 * Layers full-screen views over an activity's content as a background, driven by intent extras
 * whose keys the caller passes in. A screen-capture file is used only when its size exactly
 * matches the display; otherwise a fallback color extra may be used. A dimmer view of a given
 * color is then stacked on top, except when the fallback color was applied.
 */
package com.evsavio.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class ActivityUtils {
    public static void addNotificationBackgroundOverlay(Activity activity,
            String screenCaptureImagePathExtra, String fallbackColorExtra,
            String dimmerColorExtra) {
        boolean addDimmerView = true;
        View fullScreenView = null;
        Intent intent = activity.getIntent();
        
        // Use the screen capture as background if it matches the display size;
        // otherwise fall back to a solid color, which needs no dimmer.
        String screenCaptureImagePath = (screenCaptureImagePathExtra == null ?
                null : intent.getStringExtra(screenCaptureImagePathExtra));
        
        // Once a path extra is present, the fallback color is never tried, even if the file cannot
        // be decoded or its size differs; in that case only the dimmer can be added.
        if (screenCaptureImagePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(screenCaptureImagePath);
            
            if (bitmap != null) {
                DisplayMetrics metrics =
                        activity.getResources().getDisplayMetrics();
                
                // The match must be exact: a 1080x1920 capture on a 1080x1920 display is used, but
                // a rotated 1920x1080 capture is skipped.
                if (bitmap.getWidth() == metrics.widthPixels &&
                        bitmap.getHeight() == metrics.heightPixels) {
                    fullScreenView = new View(activity);
                    fullScreenView.setBackgroundDrawable(
                            new BitmapDrawable(bitmap));
                }
            }
        } else if (fallbackColorExtra != null &&
                intent.hasExtra(fallbackColorExtra)) {
            fullScreenView = new View(activity);
            fullScreenView.setBackgroundColor(
                    intent.getIntExtra(fallbackColorExtra, 0));
            addDimmerView = false;
        }
        
        if (fullScreenView != null) {
            addFullScreenView(activity, fullScreenView);
        }
        
        if (addDimmerView) {
            // A missing extra yields 0, and 0 means no dimmer, so a fully transparent color also
            // adds nothing.
            int dimmerColor = intent.getIntExtra(dimmerColorExtra, 0);
            
            if (dimmerColor != 0) {
                fullScreenView = new View(activity);
                fullScreenView.setBackgroundColor(dimmerColor);
                addFullScreenView(activity, fullScreenView);
            }
        }
    }
    
    /**
     * Each call adds its view above the content added before it, so the dimmer added last covers
     * the background.
     */
    public static void addFullScreenView(Activity activity, View view) {
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
