/*
 * Sets how the overlay services create and attach their windows. params gives the layout they all
 * share, and add attaches a view and reports whether the service may go on. Callers check that
 * result and return early on false, which skips the rest of their setup.
 */
package com.eltevel.gameboosterpro.monitor;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Window settings shared by the three overlay services that GameToolsFragment starts.
 */
public class Overlay {

    /**
     * A wrap-content window above other apps that never takes focus or touches, so the game
     * underneath keeps all input.
     */
    public static WindowManager.LayoutParams params(int gravity) {
        // TYPE_APPLICATION_OVERLAY exists from API 26 (Android O). Earlier releases use
        // TYPE_PHONE, which is deprecated from O on.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }

    /**
     * Adds the view above other apps. When that is not allowed (the overlay permission was taken
     * away) nothing can be shown, so the service stops itself and false is returned.
     */
    public static boolean add(Service service, View view, WindowManager.LayoutParams params) {
        try {
            ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            service.stopSelf();
            return false;
        }
    }
}
