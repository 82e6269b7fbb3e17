/*
 * Gson model whose "modelList" JSON field deserializes into a list of DnsServer entries, read
 * through one getter.
 */
package com.eltevel.gameboosterpro.ping.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DNSModelJSON {
    @Expose
    @SerializedName("modelList")
    private List<DnsServer> modelList;

    public List getModelList() {
        return this.modelList;
    }
}
