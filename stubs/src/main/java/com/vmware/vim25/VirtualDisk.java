// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualDisk: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualDisk extends VirtualDevice {

    public long capacityInKB;

    public String[] iofilter;

    public long getCapacityInKB() {
        return capacityInKB;
    }

    public void setCapacityInKB(long capacityInKB) {
        this.capacityInKB = capacityInKB;
    }

    public String[] getIofilter() {
        return iofilter;
    }

    public void setIofilter(String[] iofilter) {
        this.iofilter = iofilter;
    }
}
