/*
 * Covers the path from a tap on a game in MainActivity's grid to BoostToStartGameActivity. That
 * activity cleans recent apps, then launches the game named by CURENT_GAME in the default shared
 * preferences. gridItem() builds the main screen with one recent app and clears earlier start
 * intents, so later asserts see only what a tap causes. boost() writes CURENT_GAME, starts the
 * boost screen and waits for it to finish. From a later launch, a tap may show the rate dialog
 * instead of starting the boost, until RATE_APP_KEY is false.
 */
package com.eltevel.gameboosterpro.boost;

import static com.eltevel.gameboosterpro.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.eltevel.gameboosterpro.MainActivity;
import com.eltevel.gameboosterpro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: tapping a game in the grid boosts, then starts it. */
@RunWith(RobolectricTestRunner.class)
public class BoostToStartGameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The grid fills asynchronously, so the test waits for its first child; start intents recorded
     * during setup are cleared so the next one read comes from the tap.
     */
    private View gridItem() throws InterruptedException {
        BoostActivityTest.addRecentApp(app, "com.foo.game", "Foo Game");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.appRecyclerView);
        waitFor(() -> grid.getChildCount() > 0);
        shadowApp.clearNextStartedActivities();
        return grid.getChildAt(0).findViewById(R.id.appItem);
    }

    /**
     * A tap must both store the package under CURENT_GAME and start BoostToStartGameActivity.
     */
    private void assertBoostStartedFor(String pkg) {
        assertEquals(pkg, prefs.getString("CURENT_GAME", null));
        assertEquals(new ComponentName(app, BoostToStartGameActivity.class),
                shadowApp.getNextStartedActivity().getComponent());
    }

    private BoostToStartGameActivity boost(String pkg) throws InterruptedException {
        prefs.edit().putString("CURENT_GAME", pkg).commit();
        BoostToStartGameActivity a = Robolectric.buildActivity(BoostToStartGameActivity.class).setup().get();
        // The screen finishes itself once cleaning and the launch attempt are done, so finishing
        // is the wait condition.
        waitFor(a::isFinishing);
        return a;
    }

    @Test
    public void tapOnGridItemStoresGameAndStartsBoost() throws Exception {
        gridItem().performClick();
        assertBoostStartedFor("com.foo.game");
    }

    @Test
    public void fromFourthLaunchTapEitherBoostsOrAsksForRating() throws Exception {
        // Starting with LAUNCH_COUNT at 3 puts the main screen past the launches where taps always
        // boost, so a tap may show the rate dialog instead.
        prefs.edit().putInt("LAUNCH_COUNT", 3).commit();
        View item = gridItem();
        for (int i = 0; i < 10; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            item.performClick();
            Intent started = shadowApp.getNextStartedActivity();
            Dialog d = ShadowDialog.getLatestDialog();
            // Exactly one outcome is allowed per tap: either a boost start or a new dialog, never
            // both and never neither; the loop accepts either on every tap.
            assertTrue((started == null) != (d == before));
            if (started == null) {
                // Dismissing the dialog with not_show must still start the boost for the tapped
                // game.
                d.findViewById(R.id.not_show_button).performClick();
                assertFalse(d.isShowing());
                assertBoostStartedFor("com.foo.game");
            }
        }
        // Once RATE_APP_KEY is false, every tap must start the boost and no new dialog may appear,
        // so the latest dialog stays the same object.
        prefs.edit().putBoolean("RATE_APP_KEY", false).commit();
        Dialog last = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 10; i++) {
            item.performClick();
            assertNotNull(shadowApp.getNextStartedActivity());
        }
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startsInstalledGameAfterCleaning() throws Exception {
        BoostActivityTest.addRecentApp(app, "com.foo.game", "Foo Game");
        // A MAIN/LAUNCHER activity gives the game a launch intent, which the boost screen must
        // start after cleaning.
        ComponentName launcher = new ComponentName("com.foo.game", "com.foo.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        BoostToStartGameActivity a = boost("com.foo.game");
        assertTrue(a.isFinishing());
        assertEquals(launcher, shadowApp.getNextStartedActivity().getComponent());
    }

    @Test
    public void gameWithoutLaunchIntentToastsError() throws Exception {
        BoostActivityTest.addRecentApp(app, "com.foo.game", "Foo Game");
        BoostToStartGameActivity a = boost("com.foo.game");
        assertTrue(a.isFinishing());
        assertNull(shadowApp.getNextStartedActivity());
        // Without that activity there is no launch intent, so the screen finishes with the
        // app_boost_error toast and starts nothing.
        assertEquals(app.getString(R.string.app_boost_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutUsageAccessOpensSettingsOnceAndDestroyStopsTimer() throws Exception {
        // Taking a snapshot of live threads before setup lets the test find the single new
        // java.util.Timer thread, named Timer-N, that the screen creates.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<BoostToStartGameActivity> c = Robolectric.buildActivity(BoostToStartGameActivity.class).setup();
        List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        timers.removeIf(t -> !t.getName().startsWith("Timer-"));
        assertEquals(1, timers.size());
        // Sleeping lets the timer fire, and idling the main looper then runs what it posted, after
        // which the usage-access settings intent is expected.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowApp.getNextStartedActivity().getAction());

        // Back from the settings screen without granting access: the screen closes.
        c.pause().resume();
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(c.get().isFinishing());
        // Destroying the screen must cancel the timer, so its thread is polled until it ends.
        c.pause().stop().destroy();
        waitFor(() -> !timers.get(0).isAlive());
    }
}
