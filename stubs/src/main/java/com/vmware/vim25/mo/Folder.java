// Stands in for Folder of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigSpec;

import java.rmi.RemoteException;

public class Folder extends ManagedEntity {

    public Folder(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public ManagedEntity[] getChildEntity() {
        return getManagedObjects("childEntity", ManagedEntity.class);
    }

    /** Creates a VM in this folder; the task's result is the new VM's reference. */
    public Task createVM_Task(VirtualMachineConfigSpec config, ResourcePool pool, HostSystem host)
            throws RemoteException {
        return new Task(getServerConnection(),
                getVimService().createVM_Task(getMOR(), config, pool == null ? null : pool.getMOR(),
                        host == null ? null : host.getMOR()));
    }

    /** Registers the VM whose .vmx file is at path in this folder. */
    public Task registerVM_Task(String path, String name, boolean asTemplate, ResourcePool pool, HostSystem host)
            throws RemoteException {
        return new Task(getServerConnection(), getVimService().registerVM_Task(getMOR(), path, name, asTemplate,
                pool == null ? null : pool.getMOR(), host == null ? null : host.getMOR()));
    }
}
