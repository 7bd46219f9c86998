// Stands in for VMware's vSphere Web Services SDK (vim25) data object HostRuntimeInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class HostRuntimeInfo {

    public HostSystemConnectionState connectionState;

    public HostSystemPowerState powerState;

    public boolean inMaintenanceMode;

    public HostSystemConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostSystemConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public HostSystemPowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(HostSystemPowerState powerState) {
        this.powerState = powerState;
    }

    public boolean isInMaintenanceMode() {
        return inMaintenanceMode;
    }

    public void setInMaintenanceMode(boolean inMaintenanceMode) {
        this.inMaintenanceMode = inMaintenanceMode;
    }
}
