/*
 * A hand-written builder that turns a PingModule into a fixed PingComponent. build calls the
 * module's two provide methods once and stores the results in an immutable Component.
 */
package com.eltevel.gameboosterpro.ping.di.component;

import android.content.Context;

import com.google.gson.Gson;
import com.eltevel.gameboosterpro.ping.di.module.PingModule;

/**
 * Builds the PingComponent from a PingModule. The module is asked once, so every caller
 * of the component gets the same context and the same Gson.
 */
public final class PingComponentFactory {

    private PingComponentFactory() {
    }

    public static PingBuilder builder() {
        return new PingBuilder();
    }

    public static class PingBuilder {
        private PingModule pingModule;

        public PingBuilder pingModule(PingModule pingModule) {
            this.pingModule = pingModule;
            return this;
        }

        public PingComponent build() {
            // pingModule must be set first, or this throws NullPointerException.
            // PingModule.provideGson makes a new Gson on each call, so two builds give two
            // components with different Gson instances.
            return new Component(pingModule.provideContext(), pingModule.provideGson());
        }
    }

    private static final class Component implements PingComponent {
        private final Context context;
        private final Gson gson;

        Component(Context context, Gson gson) {
            this.context = context;
            this.gson = gson;
        }

        @Override
        public Context context() {
            return context;
        }

        @Override
        public Gson gson() {
            return gson;
        }
    }
}
