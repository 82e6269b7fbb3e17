/*
 * Runs a floating crosshair image centred over other apps. onCreate builds the view, sizes it from
 * the stored settings, and adds it through Overlay. Only if the add works does it listen for
 * setting changes. Each relevant change re-runs applySettings on the shared params and pushes them
 * to the window manager. onDestroy unregisters the listener and removes the view. The service
 * cannot be bound.
 */
package com.eltevel.gameboosterpro.crosshair;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.monitor.Overlay;
import com.eltevel.gameboosterpro.prefs.PrefKeys;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

/**
 * Shows the chosen crosshair in the middle of the screen above other apps. Style, size and colour
 * changes made in GameToolsFragment are applied while the service runs.
 */
public class CrosshairService extends Service {

    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private ImageView crosshairView;
    /**
     * True only between a successful Overlay.add and removeView. It guards updateViewLayout and
     * removeView, so neither is called on a view that was never attached.
     */
    private boolean overlayAdded;
    private SharedPreferences sharedPrefs;
    /**
     * Kept in a field: SharedPreferences holds its listeners weakly, so a listener with no other
     * reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        crosshairView = new ImageView(this);
        // Width and height are set by applySettings.
        params = Overlay.params(Gravity.CENTER);
        // Runs before the view is added, so the window opens at the stored size. params must exist
        // first, because applySettings writes into it.
        applySettings();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayAdded = Overlay.add(this, crosshairView, params);
        // Overlay.add has already called stopSelf. Returning here leaves prefsListener and
        // sharedPrefs null, which onDestroy allows for.
        if (!overlayAdded) {
            return;
        }

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // key is null when the whole file was cleared.
                if (key == null
                        || key.equals(PrefKeys.CROSSHAIR_STYLE_KEY)
                        || key.equals(PrefKeys.CROSSHAIR_IMG_SIZE_KEY)
                        || key.equals(PrefKeys.CROSSHAIR_THEME_COLOR_KEY)
                        || key.equals(PrefKeys.CHANGE_COUNT_KEY)) {
                    applySettings();
                    if (overlayAdded) {
                        windowManager.updateViewLayout(crosshairView, params);
                    }
                }
            }
        };
        // The same default file PreferenceStore writes to.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Reads style, size and colour from the stored settings into the view and window size. The
     * size is taken as dp.
     */
    private void applySettings() {
        PreferenceStore prefs = new PreferenceStore(this);
        crosshairView.setImageResource(crosshairImage(prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1)));
        crosshairView.setColorFilter(prefs.getInt(PrefKeys.CROSSHAIR_THEME_COLOR_KEY, Color.RED), PorterDuff.Mode.SRC_IN);
        // The stored value is multiplied by density and the cast truncates. A size of 50 at
        // density 2.0 gives a 100-pixel square, and 33 at density 1.5 gives 49.5, stored as 49.
        int size = (int) (prefs.getInt(PrefKeys.CROSSHAIR_IMG_SIZE_KEY, 50) * getResources().getDisplayMetrics().density);
        params.width = size;
        params.height = size;
    }

    /**
     * Styles 1 to 8 map onto ic_ch1 to ic_ch8; any other value shows ic_ch1, as in the preview.
     */
    private static int crosshairImage(int style) {
        int[] images = {R.drawable.ic_ch1, R.drawable.ic_ch2, R.drawable.ic_ch3, R.drawable.ic_ch4,
                R.drawable.ic_ch5, R.drawable.ic_ch6, R.drawable.ic_ch7, R.drawable.ic_ch8};
        // Style 3 gives images[2], which is ic_ch3. Values such as 0 or 9 fall back to ic_ch1
        // instead of indexing out of bounds.
        return style >= 1 && style <= 8 ? images[style - 1] : R.drawable.ic_ch1;
    }

    @Override
    public void onDestroy() {
        if (sharedPrefs != null) {
            // Unregistered first, so no change callback can reach updateViewLayout after the view
            // is removed.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        if (overlayAdded) {
            windowManager.removeView(crosshairView);
            overlayAdded = false;
        }
        super.onDestroy();
    }
}
