/*
 * Sets the gson and dnsChanger fields of a PingFragment from two providers, calling get() on each
 * every time injectMembers runs; passing a null fragment throws NullPointerException.
 */
package com.eltevel.gameboosterpro.ui;

import com.google.gson.Gson;
import com.eltevel.gameboosterpro.ping.dnschanger.DnsChanger;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class PingFragment_MembersInjector implements MembersInjector<PingFragment> {
  private final Provider<Gson> gsonProvider;

  private final Provider<DnsChanger> dnsChangerProvider;

  public PingFragment_MembersInjector(
      Provider<Gson> gsonProvider, Provider<DnsChanger> dnsChangerProvider) {
    this.gsonProvider = gsonProvider;
    this.dnsChangerProvider = dnsChangerProvider;
  }

  public static MembersInjector<PingFragment> create(
      Provider<Gson> gsonProvider, Provider<DnsChanger> dnsChangerProvider) {
    return new PingFragment_MembersInjector(gsonProvider, dnsChangerProvider);
  }

  @Override
  public void injectMembers(PingFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // These direct field writes need PingFragment's gson and dnsChanger to be visible within the
    // package, as they are.
    instance.gson = gsonProvider.get();
    instance.dnsChanger = dnsChangerProvider.get();
  }
}
