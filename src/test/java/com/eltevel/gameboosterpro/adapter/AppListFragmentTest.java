/*
 * Runs MainActivity, whose AppListFragment scans installed packages in the background. The tests
 * check the scan progress text, the grid of listed apps and the game radar filter that keeps only
 * games. They also check the game/app rows stored in the local database, the RAM gauge, the size
 * formatter and the store button. Packages are faked with Fixtures.install, and every scan test
 * goes through start(), which waits for the progress layout to hide before reading anything.
 * tearDown shuts the activity down and clears the proxy properties, so neither leaks into the next
 * test.
 */
package com.eltevel.gameboosterpro.adapter;

import static com.eltevel.gameboosterpro.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltevel.gameboosterpro.MainActivity;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;
import com.eltevel.gameboosterpro.prefs.db.GameDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2-5: app scan, RAM gauge, show all apps and Play Store button of AppListFragment in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PackageManager pm = ctx.getPackageManager();
    /**
     * Set by start() so that tearDown can pause, stop and destroy the activity; it stays null in
     * tests that never start it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Play Store fetches go to a closed local proxy port, so fetchGenre fails without leaving the machine.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * The scan runs asynchronously; ly_progress turning GONE is the signal that it has finished
     * and the list is final.
     */
    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        waitFor(() -> a.findViewById(R.id.ly_progress).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Binds every adapter position into a fresh view holder and reads the app name, so the result
     * does not depend on which rows the RecyclerView has laid out. A hidden RecyclerView or a
     * missing adapter yields an empty list, as on the empty-radar screen.
     */
    private static List<String> listed(MainActivity a) {
        List<String> names = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.appRecyclerView);
        RecyclerView.Adapter adapter = rv.getAdapter();
        for (int i = 0; adapter != null && rv.getVisibility() == View.VISIBLE && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder h = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(h, i);
            names.add(((TextView) h.itemView.findViewById(R.id.appName)).getText().toString());
        }
        return names;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads game_or_app_table ordered by ID, so rows come back in insertion order, each as
     * package=GAME or package=APP.
     */
    private List<String> storedRows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = new GameDatabaseHelper(ctx).getReadableDatabase()
                .query("game_or_app_table", null, null, null, null, null, "ID")) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndex("PACKAGE_NAME")) + "=" + c.getString(c.getColumnIndex("GAME_OR_APP")));
        }
        return rows;
    }

    @Test
    public void scanShowsProgressAndGridOfUserApps() throws Exception {
        install("com.example.one", "One", 0);
        install("com.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        MainActivity a = start();
        // The progress text counts every installed package, system ones included, and reads total
        // / total once the scan ends.
        int total = pm.getInstalledApplications(0).size();
        assertEquals(total + " / " + total, text(a, R.id.scan_progres_now));
        RecyclerView rv = a.findViewById(R.id.appRecyclerView);
        assertEquals(4, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        // Only the user app is listed: the package flagged FLAG_SYSTEM counts toward progress but
        // is left out of the grid.
        assertEquals(Arrays.asList("One"), listed(a));
    }

    @Test
    public void gameRadarUsesWhitelistStoredRowsAndGenre() throws Exception {
        // With GAME_RADAR on, each app is classed from a whitelist, from a row already stored, or
        // from its store genre fetched online.
        new PreferenceStore(ctx).putBoolean("GAME_RADAR", true);
        GameDatabaseHelper db = new GameDatabaseHelper(ctx);
        db.insertRecord("com.example.game", "GAME");
        db.insertRecord("com.example.app", "APP");
        db.close();
        install("com.whatsapp", "WhatsApp", 0);
        install("com.example.game", "Game", 0);
        install("com.example.app", "App", 0);
        install("com.example.unknown", "Unknown", 0);
        MainActivity a = start();
        // The default shadow connectivity reports a network, so the radar takes the online path
        // and tries the genre fetch.
        assertTrue(((AppListFragment) a.getSupportFragmentManager().findFragmentById(R.id.app_list_container)).hasNetwork());
        // Only the package stored as GAME is listed: the whitelisted package and the package
        // stored as APP are filtered out, and the unknown package fails its genre fetch through
        // the dead proxy.
        assertEquals(Arrays.asList("Game"), listed(a));
        // The store page could not be fetched, so the unknown app is not stored and is checked again next scan.
        assertEquals(Arrays.asList("com.example.game=GAME", "com.example.app=APP"), storedRows());
    }

    @Test
    public void offlineRadarListsAllButWhitelist() throws Exception {
        new PreferenceStore(ctx).putBoolean("GAME_RADAR", true);
        new GameDatabaseHelper(ctx).insertRecord("com.example.app", "APP");
        install("com.whatsapp", "WhatsApp", 0);
        install("com.example.app", "App", 0);
        // Clearing the active network leaves the fragment offline; the radar then lists every app
        // except the whitelisted ones, even an app stored as APP.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("App"), listed(start()));
    }

    @Test
    public void emptyRadarShowsEmptyLayoutAndShowAllListsEverything() throws Exception {
        PreferenceStore prefs = new PreferenceStore(ctx);
        prefs.putBoolean("GAME_RADAR", true);
        new GameDatabaseHelper(ctx).insertRecord("com.example.app", "APP");
        install("com.example.app", "App", 0);
        install("com.whatsapp", "WhatsApp", 0);
        MainActivity a = start();
        // The only user apps are one stored as APP and the whitelisted package, so the radar keeps
        // nothing and the empty layout replaces the grid.
        assertEquals(View.VISIBLE, a.findViewById(R.id.game_empty_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.appRecyclerView).getVisibility());

        // Show all turns GAME_RADAR off and rescans, so the test waits for the progress layout to
        // hide again before expecting both apps in the grid.
        a.findViewById(R.id.show_all_app).performClick();
        assertFalse(prefs.getBoolean("GAME_RADAR", true));
        waitFor(() -> a.findViewById(R.id.ly_progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.game_empty_layout).getVisibility());
        assertEquals(Arrays.asList("App", "WhatsApp"), listed(a));
    }

    @Test
    public void ramGaugeShowsUsedPercentAndSizes() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 4 << 30 is 4 GiB total and 1 << 30 is 1 GiB free, giving 3 GiB used, shown as 3.00G /
        // 4.00G; the percent text is polled because it is set after start() returns.
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        MainActivity a = start();
        waitFor(() -> text(a, R.id.ram_percent).equals("76"));
        assertEquals("3.00G / 4.00G", text(a, R.id.net_ram));
    }

    @Test
    public void formatSizeUsesUnitOnlyAboveOne() {
        // A larger unit is used only when the value divided by 1024 is above 1: 1024 stays
        // 1024.00Bytes, 1536 / 1024 gives 1.50KB, 1 << 20 gives 1024.00KB rather than 1.00M, and 3
        // << 19 = 1572864 gives 1.50M.
        assertEquals("500.00Bytes", AppListFragment.formatSize(500));
        assertEquals("1024.00Bytes", AppListFragment.formatSize(1024));
        assertEquals("1.50KB", AppListFragment.formatSize(1536));
        assertEquals("1024.00KB", AppListFragment.formatSize(1L << 20));
        assertEquals("1.50M", AppListFragment.formatSize(3L << 19));
        assertEquals("1.50G", AppListFragment.formatSize(3L << 29));
        assertEquals("1.50T", AppListFragment.formatSize(3L << 39));
    }

    @Test
    public void playStoreButtonStartsStoreLaunchIntent() throws Exception {
        MainActivity a = start();
        // No store app: the tap does nothing.
        a.findViewById(R.id.play_store_open).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // Installing the store package is not enough for the button; it needs an activity with a
        // MAIN/LAUNCHER filter, which is registered before the second tap.
        install("com.android.vending", "Play Store", 0);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(pm).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(store, filter);
        a.findViewById(R.id.play_store_open).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(store, started.getComponent());
    }
}
