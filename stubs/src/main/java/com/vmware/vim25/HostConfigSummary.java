// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostConfigSummary: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostConfigSummary {

    public String name;

    public String sslThumbprint;

    public AboutInfo product;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSslThumbprint() {
        return sslThumbprint;
    }

    public void setSslThumbprint(String sslThumbprint) {
        this.sslThumbprint = sslThumbprint;
    }

    public AboutInfo getProduct() {
        return product;
    }

    public void setProduct(AboutInfo product) {
        this.product = product;
    }
}
