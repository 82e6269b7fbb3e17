/*
 * Shows a live ping readout. onCreate styles a text view and adds it through Overlay. If that
 * works, it starts a single-thread schedule that measures the round trip to PING_HOST. Each result
 * is formatted on the worker thread and posted to the main thread, which alone touches the view.
 * onDestroy stops the schedule, drops pending posts and removes the view, in that order.
 */
package com.eltevel.gameboosterpro.ping;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.eltevel.gameboosterpro.monitor.Overlay;
import com.eltevel.gameboosterpro.prefs.PrefKeys;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ping.PingClient;

/**
 * Shows the current ping to google.com in the top-right corner above other apps. The ping is
 * taken on a background thread about once a second while the service runs.
 */
public class PingService extends Service {

    private static final String PING_HOST = "google.com";

    /**
     * Bound to the main looper, so posts from the worker thread run where the view may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private TextView pingText;
    private boolean overlayAdded;
    private ScheduledExecutorService executor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceStore prefs = new PreferenceStore(this);
        pingText = new TextView(this);
        pingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getInt("CURRENT_PING_THEME_TEXT_SIZE", 14));
        pingText.setTextColor(prefs.getInt(PrefKeys.PING_THEME_COLOR_KEY, Color.RED));

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayAdded = Overlay.add(this, pingText, Overlay.params(Gravity.TOP | Gravity.END));
        if (!overlayAdded) {
            // stopSelf has already been called. executor stays null, so onDestroy skips shutting
            // it down.
            return;
        }

        // A fixed delay, so a slow ping (up to the 1000 ms timeout) never overlaps the next one.
        executor = Executors.newSingleThreadScheduledExecutor();
        // With an initial delay of 0, the first ping runs at once. Each later run starts 1000 ms
        // after the previous one ends, so runs are about 1 to 2 seconds apart.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                String text;
                try {
                    float time = PingClient.forHost(PING_HOST).setTimeout(1000).run().getTime();
                    // A 23.6 ms round trip is shown as 24ms, because %.0f rounds to the nearest
                    // whole number.
                    text = String.format("%.0f", time) + "ms";
                } catch (UnknownHostException | RuntimeException e) {
                    // No network or no DNS. Any exception here would also end the schedule.
                    text = "--ms";
                }
                // Copied to a final local so the posted Runnable can capture it.
                final String shown = text;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pingText.setText(shown);
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            // shutdownNow cancels the schedule and interrupts a ping in progress. A result that
            // was already posted is cleared by the next line.
            executor.shutdownNow();
        }
        // A null token removes every pending callback, so no setText runs after the view is gone.
        mainHandler.removeCallbacksAndMessages(null);
        if (overlayAdded) {
            windowManager.removeView(pingText);
            overlayAdded = false;
        }
        super.onDestroy();
    }
}
