// Stands in for VMware's vSphere Web Services SDK (vim25) enumeration HttpNfcLeaseState, with the wire value of
// each constant. Not VMware code.
package com.vmware.vim25;

public enum HttpNfcLeaseState {

    INITIALIZING("initializing"),
    READY("ready"),
    DONE("done"),
    ERROR("error");

    private final String value;

    HttpNfcLeaseState(String value) {
        this.value = value;
    }

    /** The value the vSphere API uses on the wire, e.g. "initializing". */
    public String value() {
        return value;
    }
}
