/*
 * Exposes the two shared objects, the context and a Gson, that DnsChangerFactory reads when it
 * injects a PingFragment.
 */
package com.eltevel.gameboosterpro.ping.di.component;

import android.content.Context;

import com.google.gson.Gson;

/**
 * App-wide component built once in App.onCreate. It gives the DNS changer the app context and the
 * shared Gson.
 */
public interface PingComponent {

    Context context();

    Gson gson();
}
