// Stands in for VMware's vSphere Web Services SDK (vim25) data object PerfEntityMetricBase: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class PerfEntityMetricBase {

    public ManagedObjectReference entity;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference entity) {
        this.entity = entity;
    }
}
