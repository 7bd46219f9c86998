// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualEthernetCard: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualEthernetCard extends VirtualDevice {

    public String macAddress;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
