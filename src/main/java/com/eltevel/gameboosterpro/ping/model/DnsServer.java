/*
 * Plain data holder that Gson fills from JSON by field name. Any field missing from the file stays
 * null, and DnsChanger reads only name and address.
 */
package com.eltevel.gameboosterpro.ping.model;

/**
 * One DNS server of assets/dns_servers.json: its name, address and extra (secondary) address.
 */
public class DnsServer {
    private String name;
    private String address;
    private String extra;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
