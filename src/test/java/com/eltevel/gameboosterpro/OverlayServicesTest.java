/*
 * Starts each overlay service under Robolectric and reads the single view it adds to the window
 * manager. It checks that the view's size and colour come from the stored preferences, and that
 * destroying the service removes the view. The FPS test pauses the shadow choreographer and
 * advances the main looper in fixed steps, so the frame rate is predictable. The ping test changes
 * the ping.host system property mid-run and polls for the text to follow. The crosshair tests
 * rewrite preferences and bump CHANGECOUNT to make the running service restyle itself.
 */
package com.eltevel.gameboosterpro;

import static com.eltevel.gameboosterpro.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevel.gameboosterpro.crosshair.CrosshairService;
import com.eltevel.gameboosterpro.fps.FPSService;
import com.eltevel.gameboosterpro.ping.PingService;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Jobs 10-12: the FPS, ping and crosshair overlay services. */
@RunWith(RobolectricTestRunner.class)
public class OverlayServicesTest {
    /**
     * Preferences are written before each service is built, because the assertions right after
     * create() expect the stored values to be applied already.
     */
    private final PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());

    /**
     * Runs after every test, so a test that points ping.host at a failing host cannot carry that
     * setting into the next test.
     */
    @After
    public void restoreHost() {
        System.setProperty("ping.host", "127.0.0.1");
    }

    /**
     * Returns every view the service has added through its window manager, as recorded by the
     * Robolectric shadow; an empty list means all overlays were removed.
     */
    private static List<View> views(Service s) {
        WindowManager wm = (WindowManager) s.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    /**
     * Fails the test unless the service added exactly one view, then returns that view.
     */
    private static View overlay(Service s) {
        List<View> v = views(s);
        assertEquals(1, v.size());
        return v.get(0);
    }

    /**
     * Converts a size in sp to pixels with the app's display metrics, since TextView.getTextSize()
     * reports pixels; 24 sp is compared this way against the overlay's text size.
     */
    private static float sp(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    @Test
    public void fpsOverlayShowsFramesPerSecond() {
        prefs.putInt("CURRENT_FPS_THEME_TEXT_SIZE", 24);
        prefs.putInt("CURRENT_FPS_THEME_COLOR_INT", 0xFF00FF00);
        // A 20 ms frame delay gives 1000 / 20 = 50 frames per second, the value asserted below;
        // while paused, frame callbacks run only as the test advances the main looper clock.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
        ShadowChoreographer.setPaused(true);
        ServiceController<FPSService> c = Robolectric.buildService(FPSService.class).create();
        TextView t = (TextView) overlay(c.get());
        assertEquals(sp(24), t.getTextSize(), 0.01);
        assertEquals(0xFF00FF00, t.getCurrentTextColor());
        // Five 20 ms steps advance the clock by 100 ms, letting enough frame callbacks run for the
        // overlay text to settle on 50fps.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals("50fps", t.getText().toString());
        c.destroy();
        assertTrue(views(c.get()).isEmpty());
    }

    @Test
    public void pingOverlayShowsPingOrFailure() throws Exception {
        prefs.putInt("CURRENT_PING_THEME_TEXT_SIZE", 20);
        prefs.putInt("CURRENT_PING_THEME_COLOR_INT", 0xFF0000FF);
        ServiceController<PingService> c = Robolectric.buildService(PingService.class).create();
        TextView t = (TextView) overlay(c.get());
        assertEquals(sp(20), t.getTextSize(), 0.01);
        assertEquals(0xFF0000FF, t.getCurrentTextColor());
        // The text changes asynchronously, so the test polls until it shows a whole number
        // followed by ms for the loopback host.
        waitFor(() -> t.getText().toString().matches("\\d+ms"));
        // Switching the property while the service runs checks that later pings read the host
        // anew, and that a failed ping shows --ms instead of a number.
        System.setProperty("ping.host", "host.invalid");
        waitFor(() -> t.getText().toString().equals("--ms"));
        c.destroy();
        assertTrue(views(c.get()).isEmpty());
    }

    @Test
    public void crosshairOverlayShowsStoredStyleAndFollowsChanges() {
        // Style 4 is expected to show drawable ic_ch4; the size is in dp and is scaled by screen
        // density, so 60 becomes (int) (60 * density) pixels.
        prefs.putInt("CURRENT_CROSSHAIR_STYLE", 4);
        prefs.putInt("CURRENT_CROSSHAIR_THEME_IMG_SIZE", 60);
        prefs.putInt("CURRENT_CH_THEME_COLOR_INT", 0xFF00FFFF);
        ServiceController<CrosshairService> c = Robolectric.buildService(CrosshairService.class).create();
        ImageView v = (ImageView) overlay(c.get());
        float density = c.get().getResources().getDisplayMetrics().density;
        assertEquals(R.drawable.ic_ch4, shadowOf(v.getDrawable()).getCreatedFromResId());
        assertEquals((int) (60 * density), v.getLayoutParams().width);
        assertEquals((int) (60 * density), v.getLayoutParams().height);
        // The colour is expected as an SRC_IN filter, which tints the drawable's opaque pixels
        // with the stored colour.
        assertEquals(new PorterDuffColorFilter(0xFF00FFFF, PorterDuff.Mode.SRC_IN), v.getColorFilter());
        prefs.putInt("CURRENT_CROSSHAIR_STYLE", 7);
        prefs.putInt("CURRENT_CROSSHAIR_THEME_IMG_SIZE", 30);
        // Writing CHANGECOUNT is what makes the running service pick up the new style and size;
        // idling the main looper lets that update run before the asserts.
        prefs.putInt("CHANGECOUNT", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_ch7, shadowOf(v.getDrawable()).getCreatedFromResId());
        assertEquals((int) (30 * density), v.getLayoutParams().width);
        c.destroy();
        assertTrue(views(c.get()).isEmpty());
    }

    @Test
    public void crosshairOutOfRangeStyleShowsFirst() {
        // An out-of-range style number such as 9 must fall back to ic_ch1, the first style.
        prefs.putInt("CURRENT_CROSSHAIR_STYLE", 9);
        ServiceController<CrosshairService> c = Robolectric.buildService(CrosshairService.class).create();
        ImageView v = (ImageView) overlay(c.get());
        assertEquals(R.drawable.ic_ch1, shadowOf(v.getDrawable()).getCreatedFromResId());
    }
}
