package com.eltevel.gameboosterpro.ping.dnschanger;

import com.eltevel.gameboosterpro.ping.di.component.PingService2;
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
        private PingService2 pingService;
        private DnsChangeCallback callback;

        public DnsChangerBuilder withPingService(PingService2 pingService) {
            this.pingService = pingService;
            return this;
        }

        public DnsChangerBuilder withCallback(DnsChangeCallback callback) {
            this.callback = callback;
            return this;
        }

        public Injector build() {
            return new Injector(pingService, callback);
        }
    }

    public static class Injector {
        private final PingService2 pingService;
        private final DnsChangeCallback callback;

        Injector(PingService2 pingService, DnsChangeCallback callback) {
            this.pingService = pingService;
            this.callback = callback;
        }

        /**
         * Fills the fragment's gson and dnsChanger. Each call makes a new DnsChanger, which is
         * fine because the running state lives in DnsVpnService.
         */
        public void setListener(PingFragment fragment) {
            PingFragment_MembersInjector.create(
                    () -> pingService.gson(),
                    () -> new DnsChanger(pingService.context(), callback)
            ).injectMembers(fragment);
        }
    }
}
