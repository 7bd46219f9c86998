// Stands in for VirtualMachineSnapshot of VMware's vSphere Java client (mo layer): one snapshot of a
// VM, bound to a server connection. Only the removal this project calls is here. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

public class VirtualMachineSnapshot extends ManagedObject {

    public VirtualMachineSnapshot(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * Removes the snapshot, merging its changes into its parent.
     *
     * @param removeChildren whether the snapshots below it go too
     * @param consolidate    whether the disks are consolidated afterwards, null for the server's default
     */
    public Task removeSnapshot_Task(boolean removeChildren, Boolean consolidate) throws RemoteException {
        return new Task(getServerConnection(), getVimService().removeSnapshot_Task(getMOR(), removeChildren, consolidate));
    }
}
