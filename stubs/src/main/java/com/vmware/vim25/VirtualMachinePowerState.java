// Stands in for VMware's vSphere Web Services SDK (vim25) enumeration VirtualMachinePowerState, with the wire value of
// each constant. Not VMware code.
package com.vmware.vim25;

public enum VirtualMachinePowerState {

    POWERED_OFF("poweredOff"),
    POWERED_ON("poweredOn"),
    SUSPENDED("suspended");

    private final String value;

    VirtualMachinePowerState(String value) {
        this.value = value;
    }

    /** The value the vSphere API uses on the wire, e.g. "poweredOff". */
    public String value() {
        return value;
    }
}
