/*
 * Starts ViewStartActivity for the package stored under PrefKeys.SELECTED_PACKAGE and checks its
 * title, latency, RAM, storage and battery texts, plus its play and cancel buttons. start()
 * installs the game with an icon and pauses the shadow choreographer. It then alternates sleeps
 * with 20 ms looper steps until the success layout shows. Battery values arrive as sticky
 * ACTION_BATTERY_CHANGED broadcasts, which the screen must show, colour and save to the default
 * shared preferences.
 */
package com.eltevel.gameboosterpro.analyse;

import static com.eltevel.gameboosterpro.Fixtures.install;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.prefs.PrefKeys;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Job 16: the game start view's title, battery, latency, RAM, storage and play/cancel. */
@RunWith(RobolectricTestRunner.class)
public class ViewStartActivityTest {
    private static final String GAME = "com.example.game";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private final ShadowPackageManager pm = shadowOf(ctx.getPackageManager());

    private ViewStartActivity start() throws InterruptedException {
        // Its frame callback re-posts itself: unpaused, idle() would never end.
        ShadowChoreographer.setPaused(true);
        install(GAME, "Space Game", 0);
        pm.setApplicationIcon(GAME, new ColorDrawable(Color.RED));
        prefs.edit().putString(PrefKeys.SELECTED_PACKAGE, GAME).commit();
        ViewStartActivity a = Robolectric.buildActivity(ViewStartActivity.class).setup().get();
        View success = a.findViewById(R.id.success_layout);
        // Background work and main-looper posts must both progress, so each round sleeps 50 ms for
        // other threads, then steps the paused looper; 200 rounds cap the wait at about 10 s
        // before the assert below fails.
        for (int i = 0; i < 200 && success.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.VISIBLE, success.getVisibility());
        return a;
    }

    /**
     * Runs only the tasks due within the next 20 ms of looper time, so it returns even while the
     * frame callback keeps re-posting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String text(ViewStartActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int color(ViewStartActivity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void showsGameAndStatsAndPlayLaunchesOrToasts() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        ViewStartActivity a = start();
        assertEquals(a.getString(R.string.ready) + " Space Game", text(a, R.id.game_title));
        assertTrue(text(a, R.id.net_latency).matches("\\d+ms"));
        // 4 GiB total with 1 GiB free is 3 / 4 used, shown with the percent sign first as %75.
        assertEquals("%75", text(a, R.id.ram_usage));
        // Only checks that the text is no longer the bare label, since the actual free space is
        // not fixed by the test.
        assertNotEquals(a.getString(R.string.free_storage), text(a, R.id.free_storage));

        // The game has no launch intent yet, so play must show app_boost_error and leave the
        // screen open.
        a.findViewById(R.id.play_button).performClick();
        assertEquals(a.getString(R.string.app_boost_error), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Registering an activity with a MAIN/LAUNCHER filter gives the package a launch intent,
        // so the second tap starts it and finishes the screen.
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
        a.findViewById(R.id.play_button).performClick();
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void batteryRedPastLimitsStoredAndCancelFinishes() throws Exception {
        ViewStartActivity a = start();
        // Each row holds the battery level, the temperature in tenths of a degree and the expected
        // text colour. The first row (20, 450, that is 45.0°) sits on both limits and must be red.
        // The second (21, 449, that is 44.9°) is one step short of each and must be black.
        int[][] cases = {{20, 450, Color.parseColor("#D50000")}, {21, 449, Color.BLACK}};
        for (int[] k : cases) {
            ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, k[0])
                    .putExtra(BatteryManager.EXTRA_TEMPERATURE, k[1]));
            idle();
            // The temperature text is the broadcast value divided by 10, so 450 shows as 45.0
            // followed by the degree sign.
            assertEquals(k[0] + "% " + k[1] / 10f + "\u00B0", text(a, R.id.bat_level) + " " + text(a, R.id.bat_temp));
            assertEquals(k[2], color(a, R.id.bat_level));
            assertEquals(k[2], color(a, R.id.bat_temp));
            // The level is stored unchanged and the temperature in degrees, so 450 is stored as
            // 45.0f.
            assertEquals(k[0], prefs.getInt(PrefKeys.BATTERY_LEVEL, -1));
            assertEquals(k[1] / 10f, prefs.getFloat(PrefKeys.BATTERY_TEMPERATURE, -1f), 0.001f);
        }
        a.findViewById(R.id.cancel_play).performClick();
        assertTrue(a.isFinishing());
    }
}
