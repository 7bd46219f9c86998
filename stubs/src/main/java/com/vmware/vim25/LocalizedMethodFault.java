// Stands in for VMware's vSphere Web Services SDK (vim25) data object LocalizedMethodFault: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class LocalizedMethodFault {

    public MethodFault fault;

    public String localizedMessage;

    public MethodFault getFault() {
        return fault;
    }

    public void setFault(MethodFault fault) {
        this.fault = fault;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }
}
