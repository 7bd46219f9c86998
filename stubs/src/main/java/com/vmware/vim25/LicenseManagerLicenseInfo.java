// Stands in for VMware's vSphere Web Services SDK (vim25) data object LicenseManagerLicenseInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class LicenseManagerLicenseInfo {

    public String editionKey;

    public String name;

    public int total;

    public Integer used;

    public String getEditionKey() {
        return editionKey;
    }

    public void setEditionKey(String editionKey) {
        this.editionKey = editionKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Integer getUsed() {
        return used;
    }

    public void setUsed(Integer used) {
        this.used = used;
    }
}
