/*
 * A thin adapter from DnsChanger to a DnsChangeListener. It adds no state and no threading, so
 * each event reaches the listener at once.
 */
package com.eltevel.gameboosterpro.ping.dnschanger;

import com.eltevel.gameboosterpro.ping.model.DnsServer;

/**
 * Passes the DnsChanger's events on to its listener. Both calls run on the thread that called
 * connect or disconnect.
 */
public class DnsChangeCallback {

    /**
     * Not checked for null, so a null listener fails on the first event.
     */
    private final DnsChangeListener listener;

    public DnsChangeCallback(DnsChangeListener listener) {
        this.listener = listener;
    }

    public void serverSelected(DnsServer server) {
        listener.onServerSelected(server);
    }

    public void dnsChanged(int state) {
        listener.onDnsChanged(state);
    }
}
