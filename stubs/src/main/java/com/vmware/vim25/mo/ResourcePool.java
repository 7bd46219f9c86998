// Stands in for ResourcePool of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class ResourcePool extends ManagedEntity {

    public ResourcePool(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The child pools. */
    public ResourcePool[] getResourcePools() {
        return getManagedObjects("resourcePool", ResourcePool.class);
    }

    /** The VMs directly in this pool. */
    public VirtualMachine[] getVMs() {
        return getManagedObjects("vm", VirtualMachine.class);
    }
}
