// Stands in for VMware's vSphere Web Services SDK (vim25) enumeration ManagedEntityStatus, with the wire value of
// each constant. Not VMware code.
package com.vmware.vim25;

public enum ManagedEntityStatus {

    GRAY("gray"),
    GREEN("green"),
    YELLOW("yellow"),
    RED("red");

    private final String value;

    ManagedEntityStatus(String value) {
        this.value = value;
    }

    /** The value the vSphere API uses on the wire, e.g. "gray". */
    public String value() {
        return value;
    }
}
