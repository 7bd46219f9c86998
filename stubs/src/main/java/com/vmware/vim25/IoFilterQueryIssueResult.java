// Stands in for VMware's vSphere Web Services SDK (vim25) data object IoFilterQueryIssueResult: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class IoFilterQueryIssueResult {

    public String opType;

    public IoFilterHostIssue[] hostIssue;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public IoFilterHostIssue[] getHostIssue() {
        return hostIssue;
    }

    public void setHostIssue(IoFilterHostIssue[] hostIssue) {
        this.hostIssue = hostIssue;
    }
}
