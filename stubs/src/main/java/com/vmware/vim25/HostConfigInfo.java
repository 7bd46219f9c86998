// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostConfigInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostConfigInfo {

    public HostNetworkInfo network;

    public HostIoFilterInfo[] ioFilterInfo;

    public HostNetworkInfo getNetwork() {
        return network;
    }

    public void setNetwork(HostNetworkInfo network) {
        this.network = network;
    }

    public HostIoFilterInfo[] getIoFilterInfo() {
        return ioFilterInfo;
    }

    public void setIoFilterInfo(HostIoFilterInfo[] ioFilterInfo) {
        this.ioFilterInfo = ioFilterInfo;
    }
}
