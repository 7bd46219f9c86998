// Stands in for VMware's vSphere Web Services SDK (vim25) data object UpdateSet: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class UpdateSet {

    public String version;

    public PropertyFilterUpdate[] filterSet;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public PropertyFilterUpdate[] getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(PropertyFilterUpdate[] filterSet) {
        this.filterSet = filterSet;
    }
}
