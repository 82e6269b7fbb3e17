package com.eltevel.gameboosterpro.ui;

import static com.eltevel.gameboosterpro.Fixtures.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.eltevel.gameboosterpro.MainActivity;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.ping.dnschanger.DnsChangeCallback;
import com.eltevel.gameboosterpro.ping.dnschanger.DnsChanger;
import com.eltevel.gameboosterpro.ping.dnschanger.DnsVpnService;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Job 13: the anti-ping switch of PingFragment, hosted by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PingFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private View root;
    /**
     * One entry per text change, so a label the fragment writes twice adds two entries.
     */
    private final List<String> names = new ArrayList<>();
    private final List<String> pings = new ArrayList<>();

    @After
    public void tearDown() {
        // System properties outlive a single test, and one test points pings at a name that cannot
        // resolve, so the host is reset after every test.
        System.setProperty("ping.host", "127.0.0.1");
        PingFragment f = (PingFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.ping_container);
        // Disconnects through a new DnsChanger bound to this activity's fragment, so a connection
        // made in one test does not carry into the next.
        new DnsChanger(app, new DnsChangeCallback(f)).disconnect();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        root = controller.get().getSupportFragmentManager().findFragmentById(R.id.ping_container).requireView();
        record(R.id.dns_task_name, names);
        record(R.id.dns_task_ping, pings);
    }

    private void record(int id, List<String> into) {
        ((TextView) v(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { into.add(s.toString()); }
        });
    }

    private View v(int id) { return root.findViewById(id); }

    private String text(int id) { return ((TextView) v(id)).getText().toString(); }

    private boolean checked() { return ((CompoundButton) v(R.id.switch_anti_ping)).isChecked(); }

    private void waitScanEnd() throws Exception {
        // The scan counts as over once the scanning view is hidden; the card coming back confirms
        // the idle layout.
        waitFor(15, () -> v(R.id.scantoconnect).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, v(R.id.antipingcard).getVisibility());
    }

    private Intent nextDnsService() {
        Intent i;
        // Drains the started-service queue, skipping other services, and returns the first
        // DnsVpnService intent, or null. Skipped entries are removed too.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (DnsVpnService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private JsonArray servers() throws Exception {
        // Reads the same asset the fragment scans, so the expected names and addresses come from
        // the file and are not written out here.
        return JsonParser.parseReader(new InputStreamReader(app.getAssets().open("dns_servers.json")))
                .getAsJsonObject().getAsJsonArray("modelList");
    }

    private String field(JsonArray a, int i, String f) {
        return a.get(i).getAsJsonObject().get(f).getAsString();
    }

    @Test
    public void scanConnectsToFastestServerThenSwitchOffDisconnects() throws Exception {
        // A null prepare result means VPN consent is already granted, so the service can start
        // without asking.
        ShadowVpnService.setPrepareResult(null);
        start();
        assertEquals(View.VISIBLE, v(R.id.ping_tip).getVisibility());
        v(R.id.switch_anti_ping).performClick();
        assertEquals(View.VISIBLE, v(R.id.scantoconnect).getVisibility());
        assertEquals(View.GONE, v(R.id.antipingcard).getVisibility());
        waitScanEnd();

        JsonArray servers = servers();
        // The first 17 entries are the servers in file order. The label then changes twice more,
        // ending on the chosen server's name, as asserted below.
        assertEquals(19, names.size());
        int best = 0;
        for (int i = 0; i < 17; i++) {
            assertEquals(field(servers, i, "name"), names.get(i));
            assertTrue(pings.get(i), pings.get(i).matches("\\d+ms"));
            // Strict less-than keeps the earliest server on ties, so with equal pings the first
            // entry wins; the failed-probe test relies on this.
            if (Integer.parseInt(pings.get(i).replace("ms", "")) < Integer.parseInt(pings.get(best).replace("ms", ""))) best = i;
        }
        assertEquals(85, ((ProgressBar) v(R.id.progress)).getProgress());
        String name = field(servers, best, "name");
        assertEquals(name, text(R.id.dns_task_name));
        assertEquals(name, text(R.id.connected_dns));
        assertEquals(pings.get(best), text(R.id.currnet_ping));
        assertTrue(checked());
        // A start intent carries the server address and no action; the stop below sends
        // ACTION_STOP to the same service.
        Intent service = nextDnsService();
        assertEquals(field(servers, best, "address"), service.getStringExtra(DnsVpnService.EXTRA_ADDRESS));
        assertNull(service.getAction());
        PreferenceStore prefs = new PreferenceStore(app);
        assertEquals(name, prefs.getString("CURRENT_DNS", null));
        assertEquals(pings.get(best), prefs.getString("CURRENT_PING", null));

        ((TextView) v(R.id.connected_dns)).setText("");
        // The label was blanked by hand, so pause and resume must write the name again for the
        // next assertion to pass.
        controller.pause().resume();
        assertTrue(checked());
        assertEquals(name, text(R.id.connected_dns));

        // Switching off sets both labels to N/A and sends ACTION_STOP; after another pause and
        // resume the switch must still be off.
        v(R.id.switch_anti_ping).performClick();
        assertFalse(checked());
        assertEquals("N/A", text(R.id.connected_dns));
        assertEquals("N/A", text(R.id.currnet_ping));
        assertEquals(DnsVpnService.ACTION_STOP, nextDnsService().getAction());
        controller.pause().resume();
        assertFalse(checked());
    }

    @Test
    public void failedProbesRankEquallyAndVpnPermissionIsAsked() throws Exception {
        // The reserved .invalid domain never resolves, so every probe fails; the fragment must
        // show each failure as 1000ms.
        System.setProperty("ping.host", "host.invalid");
        start();
        v(R.id.switch_anti_ping).performClick();
        waitScanEnd();
        for (int i = 0; i < 17; i++) assertEquals("1000ms", pings.get(i));
        JsonArray servers = servers();
        // With all pings equal at 1000ms, the first server in the file is chosen.
        assertEquals(field(servers, 0, "name"), text(R.id.connected_dns));
        assertEquals("1000ms", text(R.id.currnet_ping));
        assertTrue(checked());
        // No VPN service has started yet, because consent is still pending.
        assertNull(nextDnsService());

        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
        // The consent request must be the very intent that prepare returns; only an OK result,
        // delivered here by hand, starts the service with the first server's address.
        assertSame(VpnService.prepare(controller.get()), asked.intent);
        activity.receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(field(servers, 0, "address"), nextDnsService().getStringExtra(DnsVpnService.EXTRA_ADDRESS));
    }

    @Test
    public void stopCancelsScan() throws Exception {
        start();
        v(R.id.switch_anti_ping).performClick();
        // Stop is pressed right after the scan begins; the switch must end off, and no service may
        // start.
        v(R.id.stop_button).performClick();
        waitScanEnd();
        assertFalse(checked());
        // Gives any probe still running time to post its result, then runs the posted work, so a
        // scan that kept going would have written all 17 names.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names.size() < 17);
        assertNull(nextDnsService());
    }

    @Test
    public void noNetworkStartsNothingAndTipsFollowPref() {
        start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click must leave the switch off and never show the scanning
        // view.
        shadowOf(cm).setActiveNetworkInfo(null);
        v(R.id.switch_anti_ping).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checked());
        assertEquals(View.GONE, v(R.id.scantoconnect).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.antipingcard).getVisibility());

        // TIPS false must hide the tip once the fragment resumes.
        new PreferenceStore(app).putBoolean("TIPS", false);
        controller.pause().resume();
        assertEquals(View.GONE, v(R.id.ping_tip).getVisibility());
    }
}
