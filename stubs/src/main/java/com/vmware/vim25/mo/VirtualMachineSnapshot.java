// Stands in for VirtualMachineSnapshot of VMware's vSphere Java client (mo layer): one snapshot of
// a VM. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

public class VirtualMachineSnapshot extends ManagedObject {

    public VirtualMachineSnapshot(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * @param removeChildren whether the snapshots below this one go too
     */
    public Task removeSnapshot_Task(boolean removeChildren) throws RemoteException {
        return new Task(getServerConnection(), getVimService().removeSnapshot_Task(getMOR(), removeChildren));
    }

    /**
     * @param host the host to power the VM on after the revert, when the snapshot was taken powered on;
     *             null for the VM's current host
     */
    public Task revertToSnapshot_Task(HostSystem host) throws RemoteException {
        return new Task(getServerConnection(), getVimService().revertToSnapshot_Task(getMOR(),
                host == null ? null : host.getMOR()));
    }
}
