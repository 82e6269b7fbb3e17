/*
 * Runs the DNS-only VPN. Each start intent either tears the interface down, or closes any old one
 * and builds a new interface with one local address and the requested DNS server. The static
 * running flag mirrors whether an interface is open. Every close path clears it, revoke and
 * destroy included.
 */
package com.eltevel.gameboosterpro.ping.dnschanger;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.io.IOException;

/**
 * A VPN that carries no traffic and only sets the DNS server. No route is added for the DNS
 * address: nothing reads the interface, so queries routed into it would be lost. Traffic that
 * matches no VPN route, DNS queries included, goes out through the normal network.
 */
public class DnsVpnService extends VpnService {

    public static final String ACTION_STOP = "com.eltevel.gameboosterpro.ping.dnschanger.STOP";
    public static final String EXTRA_ADDRESS = "DNS_ADDRESS";
    public static final String EXTRA_NAME = "DNS_NAME";

    /** Shared by all DnsChanger instances; true while the VPN interface is up. */
    private static volatile boolean running;

    private ParcelFileDescriptor vpnInterface;

    static boolean isRunning() {
        return running;
    }

    static void setRunning(boolean value) {
        running = value;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart without an intent has no address, so it is treated like a stop.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            closeInterface();
            stopSelf();
            // Not sticky, so the system does not restart the service after killing it.
            return START_NOT_STICKY;
        }
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        String name = intent.getStringExtra(EXTRA_NAME);
        // A second connect replaces the earlier interface.
        closeInterface();
        try {
            Builder builder = new Builder();
            builder.setSession(name != null ? name : "DNS");
            // A single /32 private address gives the interface an address without covering any
            // other host.
            builder.addAddress("10.111.222.1", 32);
            // addDnsServer rejects a malformed address with IllegalArgumentException, which the
            // catch below handles.
            builder.addDnsServer(address);
            // Without this, IPv6 traffic of every app would be blocked while the VPN is up.
            builder.allowFamily(OsConstants.AF_INET6);
            vpnInterface = builder.establish();
        } catch (RuntimeException e) {
            // A null or invalid address, or missing VPN permission.
            e.printStackTrace();
            vpnInterface = null;
        }
        // establish returns null when the app is not prepared as the VPN.
        running = vpnInterface != null;
        if (!running) {
            // Stops only when no interface came up. DnsChanger set running to true beforehand, so
            // this path is what turns isEnabled false.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Another VPN took over or the user turned this one off in system settings.
        closeInterface();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        closeInterface();
        super.onDestroy();
    }

    private void closeInterface() {
        // Cleared before closing, so readers see false even if close throws.
        running = false;
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulled so a second close, for example from onRevoke and then onDestroy, does
            // nothing.
            vpnInterface = null;
        }
    }
}
