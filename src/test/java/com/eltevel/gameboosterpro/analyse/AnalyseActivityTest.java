/*
 * Runs AnalyseActivity, which pings the host named by the ping.host system property ten times. The
 * tests wait for its success layout, then check the result line, the max, min and average texts,
 * and the buttons. Pointing ping.host at a host that cannot be reached makes every attempt fail,
 * and restoreHost puts the loopback address back after each test.
 */
package com.eltevel.gameboosterpro.analyse;

import static com.eltevel.gameboosterpro.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.eltevel.gameboosterpro.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: the network analyse screen's ten pings, stats and buttons. */
@RunWith(RobolectricTestRunner.class)
public class AnalyseActivityTest {
    @After
    public void restoreHost() {
        System.setProperty("ping.host", "127.0.0.1");
    }

    /**
     * The pings run in the background, so the success layout turning visible is the only signal
     * that all ten are done; the larger limit 15 is passed to waitFor to cover ten attempts.
     */
    private static AnalyseActivity run() throws InterruptedException {
        AnalyseActivity a = Robolectric.buildActivity(AnalyseActivity.class).setup().get();
        View success = a.findViewById(R.id.boost_success_layout);
        waitFor(15, () -> success.getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(AnalyseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Strips a trailing ms and parses the rest, so a text with no number throws
     * NumberFormatException and fails the test.
     */
    private static int ms(AnalyseActivity a, int id) {
        return Integer.parseInt(text(a, id).replaceAll("ms$", ""));
    }

    @Test
    public void tenPingsShowMaxMinAverageAndRequestReview() throws Exception {
        AnalyseActivity a = run();
        assertEquals("10 " + a.getString(R.string.pinged), text(a, R.id.cleaning_app));
        int max = ms(a, R.id.max_ping), min = ms(a, R.id.min_ping), avg = ms(a, R.id.average_ping);
        // Only the order min <= average <= max is asserted, because real loopback times vary
        // between runs.
        assertTrue(min <= avg && avg <= max);
        // The review request completes without harm.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
    }

    @Test
    public void failedPingsReportAttemptAndKeepStats() throws Exception {
        System.setProperty("ping.host", "host.invalid");
        AnalyseActivity a = run();
        // When all ten fail, the result line reports the attempt count, and each stat text keeps
        // its bare label with no number appended.
        assertEquals(a.getString(R.string.sww) + ": 10.", text(a, R.id.cleaning_app));
        assertEquals(a.getString(R.string.max_ping) + a.getString(R.string.min_ping) + a.getString(R.string.average_ping),
                text(a, R.id.max_ping) + text(a, R.id.min_ping) + text(a, R.id.average_ping));
    }

    @Test
    public void infoShareOkAndSmartDnsButtons() throws Exception {
        System.setProperty("ping.host", "host.invalid");
        AnalyseActivity a = run();
        a.findViewById(R.id.info_iview).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.dialog_discancel).performClick();
        assertFalse(d.isShowing());

        // The share button wraps a text intent in a chooser, and the shared text must be the
        // share_text string.
        a.findViewById(R.id.share_action_boost).performClick();
        Intent chooser = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.ok_boost).performClick();
        assertTrue(a.isFinishing());

        // ok_boost has already finished a, so a fresh activity is run to check that smart_dns also
        // finishes the screen.
        AnalyseActivity b = run();
        b.findViewById(R.id.smart_dns).performClick();
        assertTrue(b.isFinishing());
    }
}
