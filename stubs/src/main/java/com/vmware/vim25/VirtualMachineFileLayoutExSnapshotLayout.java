// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualMachineFileLayoutExSnapshotLayout: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualMachineFileLayoutExSnapshotLayout {

    public ManagedObjectReference key;

    public int dataKey;

    public Integer memoryKey;

    public VirtualMachineFileLayoutExDiskLayout[] disk;

    public ManagedObjectReference getKey() {
        return key;
    }

    public void setKey(ManagedObjectReference key) {
        this.key = key;
    }

    public int getDataKey() {
        return dataKey;
    }

    public void setDataKey(int dataKey) {
        this.dataKey = dataKey;
    }

    public Integer getMemoryKey() {
        return memoryKey;
    }

    public void setMemoryKey(Integer memoryKey) {
        this.memoryKey = memoryKey;
    }

    public VirtualMachineFileLayoutExDiskLayout[] getDisk() {
        return disk;
    }

    public void setDisk(VirtualMachineFileLayoutExDiskLayout[] disk) {
        this.disk = disk;
    }
}
