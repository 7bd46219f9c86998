// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualController: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualController extends VirtualDevice {

    public int busNumber;

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }
}
