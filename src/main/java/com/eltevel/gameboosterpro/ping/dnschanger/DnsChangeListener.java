/*
 * Called through DnsChangeCallback. A connect delivers onServerSelected first and then
 * onDnsChanged.
 */
package com.eltevel.gameboosterpro.ping.dnschanger;

import com.eltevel.gameboosterpro.ping.model.DnsServer;

/**
 * Receives the DNS changer's events. state is DnsChanger.STATE_CONNECTED or
 * DnsChanger.STATE_DISCONNECTED.
 */
public interface DnsChangeListener {

    void onServerSelected(DnsServer server);

    void onDnsChanged(int state);
}
