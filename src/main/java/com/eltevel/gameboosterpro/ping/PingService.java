package com.eltevel.gameboosterpro.ping;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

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
        pingText.setTextColor(prefs.getInt(PrefKeys.PING_THEME_COLOR_KEY, -65536));

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            windowManager.addView(pingText, overlayParams(Gravity.TOP | Gravity.END));
            overlayAdded = true;
        } catch (RuntimeException e) {
            // The overlay permission was taken away; nothing can be shown.
            e.printStackTrace();
            stopSelf();
            return;
        }

        // A fixed delay, so a slow ping (up to the 1000 ms timeout) never overlaps the next one.
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                String text;
                try {
                    float time = PingClient.forHost(PING_HOST).setTimeout(1000).run().getTime();
                    text = String.format("%.0f", time) + "ms";
                } catch (UnknownHostException | RuntimeException e) {
                    // No network or no DNS. Any exception here would also end the schedule.
                    text = "--ms";
                }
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
            executor.shutdownNow();
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (overlayAdded) {
            windowManager.removeView(pingText);
            overlayAdded = false;
        }
        super.onDestroy();
    }

    /**
     * A wrap-content window above other apps that never takes focus or touches, so the game
     * underneath keeps all input.
     */
    private static WindowManager.LayoutParams overlayParams(int gravity) {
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
}
