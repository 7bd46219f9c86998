// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostNetworkInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostNetworkInfo {

    public HostVirtualNic[] vnic;

    public HostVirtualNic[] getVnic() {
        return vnic;
    }

    public void setVnic(HostVirtualNic[] vnic) {
        this.vnic = vnic;
    }
}
