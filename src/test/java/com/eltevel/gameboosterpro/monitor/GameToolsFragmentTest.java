/*
 * Drives the game tools controls inside a real MainActivity and checks each one through the shared
 * PreferenceStore and Robolectric's records of started services and activities. start must run
 * first in every test: it sets the overlay permission the shadow reports, then builds the activity
 * and the store that the assertions read. toggle and the permission test read the
 * ShadowApplication queues, where each getNext call removes the entry it returns, so a later call
 * only sees later starts or stops.
 */
package com.eltevel.gameboosterpro.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.eltevel.gameboosterpro.MainActivity;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.crosshair.CrosshairService;
import com.eltevel.gameboosterpro.fps.FPSService;
import com.eltevel.gameboosterpro.ping.PingService;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the game tools settings (GameToolsFragment as MainActivity hosts it). */
@RunWith(RobolectricTestRunner.class)
public class GameToolsFragmentTest {
    private Activity activity;
    private PreferenceStore prefs;

    private void start(boolean canDraw) {
        // Set before buildActivity so that every permission check the activity makes, from setup
        // on, sees this value.
        ShadowSettings.setCanDrawOverlays(canDraw);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = new PreferenceStore(activity);
    }

    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Checks one full on-then-off cycle of a switch: the first click must start the given service
     * and store true under key, and the second must stop that service and store false.
     */
    private void toggle(int id, Class<?> service, String key) {
        CompoundButton sw = activity.findViewById(id);
        sw.performClick();
        Intent started = app().getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Each read uses the default opposite to the expected value, so it passes only if the key
        // was really written.
        assertTrue(prefs.getBoolean(key, false));
        sw.performClick();
        assertEquals(service.getName(), app().getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean(key, true));
        // The off click must not have queued another start after the stop.
        assertNull(app().getNextStartedService());
    }

    @Test
    public void switchesStartAndStopOverlays() {
        start(true);
        toggle(R.id.swtch_fps, FPSService.class, "FPS_STATUS");
        toggle(R.id.swtch_png_montor, PingService.class, "PING_STATUS");
        toggle(R.id.swtch_crosshairr, CrosshairService.class, "CROSSHAIR_STATUS");
    }

    @Test
    public void withoutPermissionSwitchesOpenOverlaySettings() {
        start(false);
        // Each switch is tried in turn; the toast record is reset per switch, so getLatestToast
        // proves that this particular click showed one.
        for (int id : new int[]{R.id.swtch_fps, R.id.swtch_png_montor, R.id.swtch_crosshairr}) {
            CompoundButton sw = activity.findViewById(id);
            ShadowToast.reset();
            sw.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Without permission the click opens the system overlay-permission screen for this
            // package instead of starting a service.
            assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", next.getAction());
            assertEquals("package:" + activity.getPackageName(), next.getDataString());
            // Exactly one activity start per click.
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The switch is turned back off, and neither a service start nor a stored true
            // follows.
            assertFalse(sw.isChecked());
            assertNotNull(ShadowToast.getLatestToast());
            assertNull(app().getNextStartedService());
        }
        // The true defaults make these pass only if false was stored for each key.
        assertFalse(prefs.getBoolean("FPS_STATUS", true));
        assertFalse(prefs.getBoolean("PING_STATUS", true));
        assertFalse(prefs.getBoolean("CROSSHAIR_STATUS", true));
    }

    @Test
    public void sizeBarsStoreValuesAndUpdateLabels() {
        start(true);
        ((SeekBar) activity.findViewById(R.id.textsize_current_seekbar)).setProgress(25);
        ((SeekBar) activity.findViewById(R.id.textsize_current_seekbar_ping)).setProgress(30);
        ((SeekBar) activity.findViewById(R.id.imgsize_current_seekbar_crosshair)).setProgress(70);
        // Each bar's progress is stored unchanged under its own key.
        assertEquals(25, prefs.getInt("CURRENT_FPS_THEME_TEXT_SIZE", 0));
        assertEquals(30, prefs.getInt("CURRENT_PING_THEME_TEXT_SIZE", 0));
        assertEquals(70, prefs.getInt("CURRENT_CROSSHAIR_THEME_IMG_SIZE", 0));
        // Three bar changes together leave CHANGECOUNT at 1, while the style picker test below
        // expects 2 after a single pick.
        assertEquals(1, prefs.getInt("CHANGECOUNT", 0));
        assertEquals("25 sp", text(R.id.textsize_current_text));
        assertEquals("30 sp", text(R.id.textsize_current_text_ping));
        // Text sizes are labelled with an sp suffix, and the crosshair image size with X.
        assertEquals("70X", text(R.id.imgsize_current_text_crosshair));
    }

    @Test
    public void colorBarTouchStoresColour() {
        start(true);
        int[] ids = {R.id.colorSliderFPS, R.id.colorSliderPing, R.id.colorSliderCH};
        String[] keys = {"CURRENT_FPS_THEME_COLOR_INT", "CURRENT_PING_THEME_COLOR_INT", "CURRENT_CH_THEME_COLOR_INT"};
        for (int i = 0; i < 3; i++) {
            View bar = activity.findViewById(ids[i]);
            // The bar must already be laid out by setup; with width 0 the touch below could not
            // reach the right end.
            assertTrue(bar.getWidth() > 0);
            long t = SystemClock.uptimeMillis();
            // A single down event at x equal to the bar's width, its right end, with y = 5; the
            // stored colour must then be black.
            MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth(), 5, 0);
            bar.dispatchTouchEvent(e);
            assertEquals(Color.BLACK, prefs.getInt(keys[i], 0));
        }
        // All three colour changes together also leave CHANGECOUNT at 1.
        assertEquals(1, prefs.getInt("CHANGECOUNT", 0));
    }

    @Test
    public void stylePickerStoresStyleAndUpdatesPreview() {
        start(true);
        // Opens the crosshair style dialog, which getLatestDialog returns because it is the most
        // recently shown.
        activity.findViewById(R.id.crosshair_theme_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking the third entry must close the dialog and store style 3.
        dialog.findViewById(R.id.crosshairdialog3).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, prefs.getInt("CURRENT_CROSSHAIR_STYLE", 0));
        assertEquals(2, prefs.getInt("CHANGECOUNT", 0));
        ImageView preview = activity.findViewById(R.id.crosshair_current);
        // The preview is checked by the resource its drawable was created from: ic_ch3 for style
        // 3.
        assertEquals(R.drawable.ic_ch3, shadowOf(preview.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fixOtherGameBoxIsStored() {
        start(true);
        activity.findViewById(R.id.fixothergame).performClick();
        assertTrue(prefs.getBoolean("FIX_OTHERGAME", false));
        // One click on the box stores true and leaves CHANGECOUNT at 1.
        assertEquals(1, prefs.getInt("CHANGECOUNT", 0));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
