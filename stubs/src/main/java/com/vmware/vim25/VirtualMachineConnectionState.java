// Stands in for VMware's vSphere Web Services SDK (vim25) enumeration VirtualMachineConnectionState, with the wire value of
// each constant. Not VMware code.
package com.vmware.vim25;

public enum VirtualMachineConnectionState {

    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    ORPHANED("orphaned"),
    INACCESSIBLE("inaccessible"),
    INVALID("invalid");

    private final String value;

    VirtualMachineConnectionState(String value) {
        this.value = value;
    }

    /** The value the vSphere API uses on the wire, e.g. "connected". */
    public String value() {
        return value;
    }
}
