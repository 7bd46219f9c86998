// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualMachineUsageOnDatastore: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualMachineUsageOnDatastore {

    public ManagedObjectReference datastore;

    public long committed;

    public long uncommitted;

    public long unshared;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setDatastore(ManagedObjectReference datastore) {
        this.datastore = datastore;
    }

    public long getCommitted() {
        return committed;
    }

    public void setCommitted(long committed) {
        this.committed = committed;
    }

    public long getUncommitted() {
        return uncommitted;
    }

    public void setUncommitted(long uncommitted) {
        this.uncommitted = uncommitted;
    }

    public long getUnshared() {
        return unshared;
    }

    public void setUnshared(long unshared) {
        this.unshared = unshared;
    }
}
