// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualMachineFileLayoutEx: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualMachineFileLayoutEx {

    public VirtualMachineFileLayoutExFileInfo[] file;

    public VirtualMachineFileLayoutExDiskLayout[] disk;

    public VirtualMachineFileLayoutExSnapshotLayout[] snapshot;

    public VirtualMachineFileLayoutExFileInfo[] getFile() {
        return file;
    }

    public void setFile(VirtualMachineFileLayoutExFileInfo[] file) {
        this.file = file;
    }

    public VirtualMachineFileLayoutExDiskLayout[] getDisk() {
        return disk;
    }

    public void setDisk(VirtualMachineFileLayoutExDiskLayout[] disk) {
        this.disk = disk;
    }

    public VirtualMachineFileLayoutExSnapshotLayout[] getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(VirtualMachineFileLayoutExSnapshotLayout[] snapshot) {
        this.snapshot = snapshot;
    }
}
