// Stands in for VMware's vSphere Web Services SDK (vim25) enumeration VirtualMachineToolsStatus, with the wire value of
// each constant. Not VMware code.
package com.vmware.vim25;

public enum VirtualMachineToolsStatus {

    TOOLS_NOT_INSTALLED("toolsNotInstalled"),
    TOOLS_NOT_RUNNING("toolsNotRunning"),
    TOOLS_OLD("toolsOld"),
    TOOLS_OK("toolsOk");

    private final String value;

    VirtualMachineToolsStatus(String value) {
        this.value = value;
    }

    /** The value the vSphere API uses on the wire, e.g. "toolsNotInstalled". */
    public String value() {
        return value;
    }
}
