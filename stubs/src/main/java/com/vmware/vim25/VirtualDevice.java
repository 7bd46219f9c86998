// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualDevice: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class VirtualDevice {

    public int key;

    public Description deviceInfo;

    public VirtualDeviceBackingInfo backing;

    public Integer controllerKey;

    public Integer unitNumber;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public Description getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(Description deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public VirtualDeviceBackingInfo getBacking() {
        return backing;
    }

    public void setBacking(VirtualDeviceBackingInfo backing) {
        this.backing = backing;
    }

    public Integer getControllerKey() {
        return controllerKey;
    }

    public void setControllerKey(Integer controllerKey) {
        this.controllerKey = controllerKey;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.unitNumber = unitNumber;
    }
}
