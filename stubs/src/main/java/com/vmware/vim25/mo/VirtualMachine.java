// Stands in for VirtualMachine of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSummary;

import java.rmi.RemoteException;

public class VirtualMachine extends ManagedEntity {

    public VirtualMachine(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public VirtualMachineConfigInfo getConfig() {
        return (VirtualMachineConfigInfo) getCurrentProperty("config");
    }

    public VirtualMachineRuntimeInfo getRuntime() {
        return (VirtualMachineRuntimeInfo) getCurrentProperty("runtime");
    }

    public VirtualMachineSummary getSummary() {
        return (VirtualMachineSummary) getCurrentProperty("summary");
    }

    public VirtualMachineFileLayoutEx getLayoutEx() {
        return (VirtualMachineFileLayoutEx) getCurrentProperty("layoutEx");
    }

    /** The snapshot tree, null when the VM has no snapshot. */
    public VirtualMachineSnapshotInfo getSnapshot() {
        return (VirtualMachineSnapshotInfo) getCurrentProperty("snapshot");
    }

    /** The datastores the VM's files are on. */
    public Datastore[] getDatastores() {
        return getManagedObjects("datastore", Datastore.class);
    }

    public EnvironmentBrowser getEnvironmentBrowser() {
        return (EnvironmentBrowser) getManagedObject("environmentBrowser");
    }

    /**
     * @param host the host to power on at, null for the current one
     */
    public Task powerOnVM_Task(HostSystem host) throws RemoteException {
        return new Task(getServerConnection(), getVimService().powerOnVM_Task(getMOR(), host == null ? null : host.getMOR()));
    }

    public Task powerOffVM_Task() throws RemoteException {
        return new Task(getServerConnection(), getVimService().powerOffVM_Task(getMOR()));
    }

    public Task createSnapshot_Task(String name, String description, boolean memory, boolean quiesce)
            throws RemoteException {
        return new Task(getServerConnection(),
                getVimService().createSnapshot_Task(getMOR(), name, description, memory, quiesce));
    }

    /** Turns a template back into a VM running in the given pool, on the given host. */
    public void markAsVirtualMachine(ResourcePool pool, HostSystem host) throws RemoteException {
        getVimService().markAsVirtualMachine(getMOR(), pool.getMOR(), host == null ? null : host.getMOR());
    }

    /** Removes the VM from the inventory, leaving its files on the datastore. */
    public void unregisterVM() throws RemoteException {
        getVimService().unregisterVM(getMOR());
    }
}
