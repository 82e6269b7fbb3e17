/*
 * Shows a live frame-rate counter. onCreate styles a text view from the stored size and colour and
 * adds it through Overlay. It then starts a Choreographer callback that re-posts itself every
 * frame. Each frame turns the gap since the previous frame into a rate and updates the text.
 * onDestroy removes the callback before removing the view.
 */
package com.eltevel.gameboosterpro.fps;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltevel.gameboosterpro.monitor.Overlay;
import com.eltevel.gameboosterpro.prefs.PrefKeys;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

/**
 * Shows the current frame rate in the top-left corner above other apps while the service runs.
 * Size and colour are read once when the service starts.
 */
public class FPSService extends Service {

    private WindowManager windowManager;
    private TextView fpsText;
    private boolean overlayAdded;
    private Choreographer.FrameCallback frameCallback;
    /**
     * Timestamp of the previous frame in nanoseconds. A value of 0 means no frame has been seen
     * yet.
     */
    private long lastFrameTime;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceStore prefs = new PreferenceStore(this);
        fpsText = new TextView(this);
        fpsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getInt(PrefKeys.FPS_TEXT_SIZE_KEY, 18));
        fpsText.setTextColor(prefs.getInt(PrefKeys.FPS_THEME_COLOR_KEY, Color.RED));

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayAdded = Overlay.add(this, fpsText, Overlay.params(Gravity.TOP | Gravity.START));
        // Overlay.add has already called stopSelf. frameCallback stays null, so onDestroy skips
        // removing it.
        if (!overlayAdded) {
            return;
        }

        frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // Same measure as ViewStartActivity: the time between two frames, in ms, turned
                // into frames per second. The first frame only stores its timestamp.
                if (lastFrameTime != 0) {
                    // A gap of 16,666,667 ns is 16.67 ms, which gives 1000 / 16.67 = 60 fps. A
                    // 33.3 ms gap gives 30.
                    double fps = (1000.0 / ((frameTimeNanos - lastFrameTime) * 1.0E-6));
                    fpsText.setText(String.format("%.0f", fps) + "fps");
                }
                lastFrameTime = frameTimeNanos;
                // A posted frame callback fires only once, so re-posting keeps the counter running
                // until onDestroy removes it.
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    public void onDestroy() {
        if (frameCallback != null) {
            // Removed first, so no later frame writes to a text view that is no longer attached.
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        if (overlayAdded) {
            windowManager.removeView(fpsText);
            overlayAdded = false;
        }
        super.onDestroy();
    }
}
