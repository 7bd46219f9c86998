// Stands in for VMware's vSphere Web Services SDK (vim25) data object VirtualMachineSnapshotTree: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class VirtualMachineSnapshotTree {

    public ManagedObjectReference snapshot;

    public ManagedObjectReference vm;

    public String name;

    public String description;

    public Integer id;

    public XMLGregorianCalendar createTime;

    public VirtualMachinePowerState state;

    public boolean quiesced;

    public VirtualMachineSnapshotTree[] childSnapshotList;

    public ManagedObjectReference getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(ManagedObjectReference snapshot) {
        this.snapshot = snapshot;
    }

    public ManagedObjectReference getVm() {
        return vm;
    }

    public void setVm(ManagedObjectReference vm) {
        this.vm = vm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public XMLGregorianCalendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(XMLGregorianCalendar createTime) {
        this.createTime = createTime;
    }

    public VirtualMachinePowerState getState() {
        return state;
    }

    public void setState(VirtualMachinePowerState state) {
        this.state = state;
    }

    public boolean isQuiesced() {
        return quiesced;
    }

    public void setQuiesced(boolean quiesced) {
        this.quiesced = quiesced;
    }

    public VirtualMachineSnapshotTree[] getChildSnapshotList() {
        return childSnapshotList;
    }

    public void setChildSnapshotList(VirtualMachineSnapshotTree[] childSnapshotList) {
        this.childSnapshotList = childSnapshotList;
    }

    /** The number of child snapshots, 0 when there are none. */
    public int getChildSnapshotListLength() {
        return childSnapshotList == null ? 0 : childSnapshotList.length;
    }
}
