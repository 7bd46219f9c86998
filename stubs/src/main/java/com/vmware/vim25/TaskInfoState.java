// Stands in for VMware's vSphere Web Services SDK (vim25) enumeration TaskInfoState, with the wire value of
// each constant. Not VMware code.
package com.vmware.vim25;

public enum TaskInfoState {

    QUEUED("queued"),
    RUNNING("running"),
    SUCCESS("success"),
    ERROR("error");

    private final String value;

    TaskInfoState(String value) {
        this.value = value;
    }

    /** The value the vSphere API uses on the wire, e.g. "queued". */
    public String value() {
        return value;
    }
}
