// Stands in for VMware's vSphere Web Services SDK (vim25) enumeration HostSystemConnectionState, with the wire value of
// each constant. Not VMware code.
package com.vmware.vim25;

public enum HostSystemConnectionState {

    CONNECTED("connected"),
    NOT_RESPONDING("notResponding"),
    DISCONNECTED("disconnected");

    private final String value;

    HostSystemConnectionState(String value) {
        this.value = value;
    }

    /** The value the vSphere API uses on the wire, e.g. "connected". */
    public String value() {
        return value;
    }
}
