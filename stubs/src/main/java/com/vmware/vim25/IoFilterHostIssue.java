// Stands in for VMware's vSphere Web Services SDK (vim25) data object IoFilterHostIssue: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class IoFilterHostIssue {

    public ManagedObjectReference host;

    public LocalizedMethodFault[] issue;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public LocalizedMethodFault[] getIssue() {
        return issue;
    }

    public void setIssue(LocalizedMethodFault[] issue) {
        this.issue = issue;
    }
}
