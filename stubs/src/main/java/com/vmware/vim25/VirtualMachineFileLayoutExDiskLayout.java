// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualMachineFileLayoutExDiskLayout: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualMachineFileLayoutExDiskLayout {

    public int key;

    public VirtualMachineFileLayoutExDiskUnit[] chain;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public VirtualMachineFileLayoutExDiskUnit[] getChain() {
        return chain;
    }

    public void setChain(VirtualMachineFileLayoutExDiskUnit[] chain) {
        this.chain = chain;
    }
}
