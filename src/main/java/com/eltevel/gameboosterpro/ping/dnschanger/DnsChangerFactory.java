/*
 * Fills a PingFragment's fields from a PingComponent. The builder collects the component and the
 * callback. Injector then hands PingFragment_MembersInjector two suppliers: one returns the
 * component's Gson, and one builds a DnsChanger around the callback.
 */
package com.eltevel.gameboosterpro.ping.dnschanger;

import com.eltevel.gameboosterpro.ping.di.component.PingComponent;
import com.eltevel.gameboosterpro.ui.PingFragment;
import com.eltevel.gameboosterpro.ui.PingFragment_MembersInjector;

/**
 * Builds the object that injects gson and dnsChanger into a PingFragment.
 */
public final class DnsChangerFactory {

    private DnsChangerFactory() {
    }

    public static DnsChangerBuilder builder() {
        return new DnsChangerBuilder();
    }

    public static class DnsChangerBuilder {
        private PingComponent pingComponent;
        private DnsChangeCallback callback;

        public DnsChangerBuilder withPingComponent(PingComponent pingComponent) {
            this.pingComponent = pingComponent;
            return this;
        }

        public DnsChangerBuilder withCallback(DnsChangeCallback callback) {
            this.callback = callback;
            return this;
        }

        public Injector build() {
            // Neither value is checked here. A missing component fails only later, when one of its
            // suppliers is called.
            return new Injector(pingComponent, callback);
        }
    }

    public static class Injector {
        private final PingComponent pingComponent;
        private final DnsChangeCallback callback;

        Injector(PingComponent pingComponent, DnsChangeCallback callback) {
            this.pingComponent = pingComponent;
            this.callback = callback;
        }

        /**
         * Fills the fragment's gson and dnsChanger. Each call makes a new DnsChanger, which is
         * fine because the running state lives in DnsVpnService.
         */
        public void inject(PingFragment fragment) {
            // The lambdas defer both calls until the injector asks for each value. The component
            // is therefore read at injection time, not when the Injector is built.
            PingFragment_MembersInjector.create(
                    () -> pingComponent.gson(),
                    () -> new DnsChanger(pingComponent.context(), callback)
            ).injectMembers(fragment);
        }
    }
}
