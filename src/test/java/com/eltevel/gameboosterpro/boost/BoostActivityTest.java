/*
 * Drives BoostActivity, which needs usage access and cleans recently used apps. It kills their
 * background processes, then shows a success layout and, while RATE_APP_KEY is true, a rate
 * dialog. addRecentApp fakes one installed app with recent usage, and boosted() waits until the
 * success layout is visible, so every later assert sees a finished run. The rate dialog's buttons
 * write RATE_APP_KEY or start mail and store intents, which the tests read back from the shadow
 * application.
 */
package com.eltevel.gameboosterpro.boost;

import static com.eltevel.gameboosterpro.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;


import com.eltevel.gameboosterpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Jobs 6 and 8: the boost (clean) screen and its rate / feedback dialog. */
@RunWith(RobolectricTestRunner.class)
public class BoostActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * Records usage ending now in both INTERVAL_BEST and INTERVAL_DAILY, so the app counts as
     * recent whichever interval is queried; BoostToStartGameActivityTest reuses it, hence package
     * visibility.
     */
    static void addRecentApp(Context ctx, String pkg, String label) {
        install(pkg, label, 0);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE));
        for (int interval : new int[]{UsageStatsManager.INTERVAL_BEST, UsageStatsManager.INTERVAL_DAILY}) {
            usm.addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build());
        }
    }

    /**
     * Without recent usage the screen asks for usage access instead, as the first test shows;
     * adding an app avoids that and gives the boost something to clean.
     */
    private BoostActivity boosted() throws InterruptedException {
        addRecentApp(app, "com.foo.game", "Foo Game");
        BoostActivity a = Robolectric.buildActivity(BoostActivity.class).setup().get();
        View success = a.findViewById(R.id.boost_success_layout);
        waitFor(() -> success.getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Uses true as the fallback, so a false result means RATE_APP_KEY was actually written as
     * false.
     */
    private boolean rateKey() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("RATE_APP_KEY", true);
    }

    @Test
    public void withoutUsageAccessOpensSettingsOnceAndToasts() {
        ActivityController<BoostActivity> c = Robolectric.buildActivity(BoostActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With no usage stats recorded, creating the screen must open the usage-access settings
        // and show a toast.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        assertTrue(ShadowToast.shownToastCount() > 0);

        // Back from the settings screen without granting access: the screen closes.
        c.pause().resume();
        // No second settings intent is started on return, so settings opens only once per screen.
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void cleansRecentAppThenShowsSuccessRateDialogShareAndOk() throws Exception {
        BoostActivity a = boosted();
        assertEquals("Foo Game", ((TextView) a.findViewById(R.id.cleaning_app)).getText().toString());
        // The shadow activity manager records the package passed for background killing, which
        // shows the recent app was cleaned.
        assertEquals("com.foo.game", shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.rate_button));

        a.findViewById(R.id.share_action_boost).performClick();
        Intent chooser = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        a.findViewById(R.id.ok_boost).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noRateDialogOnceRateKeyIsFalse() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RATE_APP_KEY", false).commit();
        boosted();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateDialogButtons() throws Exception {
        boosted();
        Dialog d = ShadowDialog.getLatestDialog();
        // Not now must hide the dialog and set RATE_APP_KEY to false so the dialog is not offered
        // again.
        d.findViewById(R.id.not_show_button).performClick();
        assertFalse(d.isShowing());
        assertFalse(rateKey());

        // The key is reset to true so the next assert shows that the feedback button also sets it
        // to false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RATE_APP_KEY", true).commit();
        d.findViewById(R.id.feedback_button).performClick();
        Intent chooser = shadowApp.getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message/rfc822 type marks the send intent as email.
        assertEquals("message/rfc822", send.getType());
        assertFalse(rateKey());

        d.findViewById(R.id.rate_button).performClick();
        // The first rate tap must use the market: URI for the app's own package.
        assertEquals(Uri.parse("market://details?id=com.eltevel.gameboosterpro"), shadowApp.getNextStartedActivity().getData());

        // No store app: the web page is opened instead.
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.eltevel.gameboosterpro");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        // Registers a browser for the web URI only; with checkActivities on, starting an intent
        // that nothing resolves throws, so the market intent now fails and the web intent is
        // started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowApp.checkActivities(true);
        d.findViewById(R.id.rate_button).performClick();
        assertEquals(web, shadowApp.getNextStartedActivity().getData());
    }
}
