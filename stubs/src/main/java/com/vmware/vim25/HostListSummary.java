// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostListSummary: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostListSummary {

    public ManagedObjectReference host;

    public HostHardwareSummary hardware;

    public HostConfigSummary config;

    public String managementServerIp;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public HostHardwareSummary getHardware() {
        return hardware;
    }

    public void setHardware(HostHardwareSummary hardware) {
        this.hardware = hardware;
    }

    public HostConfigSummary getConfig() {
        return config;
    }

    public void setConfig(HostConfigSummary config) {
        this.config = config;
    }

    public String getManagementServerIp() {
        return managementServerIp;
    }

    public void setManagementServerIp(String managementServerIp) {
        this.managementServerIp = managementServerIp;
    }
}
