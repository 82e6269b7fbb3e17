/*
 * Front end for DNS switching. connect and disconnect build intents for DnsVpnService, set its
 * shared running flag ahead of the service, start it and report to the callback. Events come in a
 * fixed order: server selected, then state changed. The reported state reflects the request, not
 * whether the VPN came up.
 */
package com.eltevel.gameboosterpro.ping.dnschanger;

import android.content.Context;
import android.content.Intent;

import com.eltevel.gameboosterpro.ping.model.DnsServer;

/**
 * Switches the device's DNS server by starting DnsVpnService with the chosen server's address.
 * VPN permission (VpnService.prepare) must already be granted before connect is called.
 */
public class DnsChanger {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    private final Context context;
    private final DnsChangeCallback callback;

    public DnsChanger(Context context, DnsChangeCallback callback) {
        // Keeping the application context means a DnsChanger never holds on to an activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public void connect(DnsServer server) {
        // server must not be null, because getAddress is called on it next. The listener hears of
        // the choice before anything is started.
        callback.serverSelected(server);
        Intent intent = new Intent(context, DnsVpnService.class);
        intent.putExtra(DnsVpnService.EXTRA_ADDRESS, server.getAddress());
        intent.putExtra(DnsVpnService.EXTRA_NAME, server.getName());
        // Marked as running at once, because the service only starts after the caller returns (a
        // fragment's onResume can come first). The service clears the flag if the VPN fails.
        DnsVpnService.setRunning(true);
        context.startService(intent);
        // STATE_CONNECTED is reported even if the VPN later fails in the service. In that case
        // isEnabled turns false.
        callback.dnsChanged(STATE_CONNECTED);
    }

    public void disconnect() {
        // The system stays bound to an established VPN, so stopService alone would not end it.
        // The stop action makes the service close its interface and stop itself.
        Intent intent = new Intent(context, DnsVpnService.class);
        intent.setAction(DnsVpnService.ACTION_STOP);
        // Cleared before the stop intent is sent, so isEnabled reads false at once.
        DnsVpnService.setRunning(false);
        context.startService(intent);
        callback.dnsChanged(STATE_DISCONNECTED);
    }

    /**
     * Reads the flag the service keeps, so every DnsChanger instance sees the same state.
     */
    public boolean isEnabled() {
        return DnsVpnService.isRunning();
    }
}
