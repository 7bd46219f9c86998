// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualMachineFileLayoutExDiskUnit: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualMachineFileLayoutExDiskUnit {

    public int[] fileKey;

    public int[] getFileKey() {
        return fileKey;
    }

    public void setFileKey(int[] fileKey) {
        this.fileKey = fileKey;
    }
}
