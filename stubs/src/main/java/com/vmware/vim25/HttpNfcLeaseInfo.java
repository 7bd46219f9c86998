// Stands in for VMware's vSphere Web Services SDK (vim25) data object HttpNfcLeaseInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HttpNfcLeaseInfo {

    public ManagedObjectReference lease;

    public ManagedObjectReference entity;

    public HttpNfcLeaseDeviceUrl[] deviceUrl;

    public long totalDiskCapacityInKB;

    public int leaseTimeout;

    public ManagedObjectReference getLease() {
        return lease;
    }

    public void setLease(ManagedObjectReference lease) {
        this.lease = lease;
    }

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference entity) {
        this.entity = entity;
    }

    public HttpNfcLeaseDeviceUrl[] getDeviceUrl() {
        return deviceUrl;
    }

    public void setDeviceUrl(HttpNfcLeaseDeviceUrl[] deviceUrl) {
        this.deviceUrl = deviceUrl;
    }

    public long getTotalDiskCapacityInKB() {
        return totalDiskCapacityInKB;
    }

    public void setTotalDiskCapacityInKB(long totalDiskCapacityInKB) {
        this.totalDiskCapacityInKB = totalDiskCapacityInKB;
    }

    public int getLeaseTimeout() {
        return leaseTimeout;
    }

    public void setLeaseTimeout(int leaseTimeout) {
        this.leaseTimeout = leaseTimeout;
    }
}
