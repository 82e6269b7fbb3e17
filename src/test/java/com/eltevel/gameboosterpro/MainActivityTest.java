/*
 * Checks the launcher start. Each start builds the activity through resume, waits for the app list
 * to finish loading, and records the controller so tearDown can take every activity down. Launch
 * counting is checked across two separate starts and across a recreate.
 */
package com.eltevel.gameboosterpro;

import static com.eltevel.gameboosterpro.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Job 1: App.onCreate and MainActivity start with its three fragments and LAUNCH_COUNT. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    private MainActivity start() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        View progress = c.get().findViewById(R.id.ly_progress);
        // Waits until the progress view is hidden, and fails after 10 seconds.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return c.get();
    }

    @After
    public void tearDown() {
        // Takes each started controller to destroy, so activities do not leak into the next test.
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
    }

    @Test
    public void startShowsThreePartsAndCountsLaunches() throws Exception {
        MainActivity activity = start();
        assertNotNull(App.getPingComponent());
        assertNotNull(activity.findViewById(R.id.appRecyclerView));
        assertNotNull(activity.findViewById(R.id.swtch_fps));
        assertNotNull(activity.findViewById(R.id.switch_anti_ping));
        PreferenceStore prefs = new PreferenceStore(activity);
        // Test storage starts without the key, so the first launch reads 0 and stores 1.
        assertEquals(1, prefs.getInt("LAUNCH_COUNT", 0));
        // A second activity starts with no saved state, so it counts as a new launch and the count
        // goes to 2.
        start();
        assertEquals(2, prefs.getInt("LAUNCH_COUNT", 0));
    }

    @Test
    public void recreateKeepsCountAndFragments() throws Exception {
        start();
        ActivityController<MainActivity> c = started.get(0);
        // recreate passes saved state to the new instance, so onCreate skips both adding fragments
        // and counting.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = c.get();
        assertEquals(1, new PreferenceStore(activity).getInt("LAUNCH_COUNT", 0));
        // Exactly three means only the restored fragments are there, with no second set added.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
    }
}
