/*
 * Supplies the objects that PingComponentFactory stores. It holds only the context it was given.
 */
package com.eltevel.gameboosterpro.ping.di.module;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Supplies the app-wide objects the ping component hands out: the application context and one
 * Gson instance.
 */
public class PingModule {

    private final Context context;

    public PingModule(Context context) {
        this.context = context;
    }

    public Context provideContext() {
        return context;
    }

    public Gson provideGson() {
        // Returns a new instance on each call. All callers share one Gson only because the
        // component calls this once.
        return new Gson();
    }
}
