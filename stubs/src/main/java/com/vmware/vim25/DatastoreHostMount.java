// Stands in for VMware's vSphere Web Services SDK (vim25) data object DatastoreHostMount: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class DatastoreHostMount {

    public ManagedObjectReference key;

    public HostMountInfo mountInfo;

    public ManagedObjectReference getKey() {
        return key;
    }

    public void setKey(ManagedObjectReference key) {
        this.key = key;
    }

    public HostMountInfo getMountInfo() {
        return mountInfo;
    }

    public void setMountInfo(HostMountInfo mountInfo) {
        this.mountInfo = mountInfo;
    }
}
