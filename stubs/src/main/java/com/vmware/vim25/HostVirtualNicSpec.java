// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostVirtualNicSpec: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostVirtualNicSpec {

    public HostIpConfig ip;

    public HostIpConfig getIp() {
        return ip;
    }

    public void setIp(HostIpConfig ip) {
        this.ip = ip;
    }
}
