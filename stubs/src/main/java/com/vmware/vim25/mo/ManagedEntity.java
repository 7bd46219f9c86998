// Stands in for ManagedEntity of VMware's vSphere Java client (mo layer): an object of the vSphere
// inventory tree (folder, datacenter, host, VM, ...). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

public class ManagedEntity extends ManagedObject {

    public ManagedEntity(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public String getName() {
        return (String) getCurrentProperty("name");
    }

    public ManagedEntity getParent() {
        return (ManagedEntity) getManagedObject("parent");
    }

    /** Destroys the entity and its contents. */
    public Task destroy_Task() throws RemoteException {
        return new Task(getServerConnection(), getVimService().destroy_Task(getMOR()));
    }
}
