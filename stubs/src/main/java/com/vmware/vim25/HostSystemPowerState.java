// Stands in for VMware's vSphere Web Services SDK (vim25) enumeration HostSystemPowerState, with the wire value of
// each constant. Not VMware code.
package com.vmware.vim25;

public enum HostSystemPowerState {

    POWERED_ON("poweredOn"),
    POWERED_OFF("poweredOff"),
    STAND_BY("standBy"),
    UNKNOWN("unknown");

    private final String value;

    HostSystemPowerState(String value) {
        this.value = value;
    }

    /** The value the vSphere API uses on the wire, e.g. "poweredOn". */
    public String value() {
        return value;
    }
}
