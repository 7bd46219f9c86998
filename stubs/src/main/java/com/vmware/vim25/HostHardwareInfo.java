// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostHardwareInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostHardwareInfo {

    public HostSystemInfo systemInfo;

    public HostSystemInfo getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(HostSystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }
}
