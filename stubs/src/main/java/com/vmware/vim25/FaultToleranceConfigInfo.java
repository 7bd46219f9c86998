// Stands in for VMware's vSphere Web Services SDK (vim25) data object FaultToleranceConfigInfo: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class FaultToleranceConfigInfo {

    public int role;

    public String[] instanceUuids;

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String[] getInstanceUuids() {
        return instanceUuids;
    }

    public void setInstanceUuids(String[] instanceUuids) {
        this.instanceUuids = instanceUuids;
    }
}
