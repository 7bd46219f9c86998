// Stands in for ComputeResource of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class ComputeResource extends ManagedEntity {

    public ComputeResource(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The root resource pool of the compute resource. */
    public ResourcePool getResourcePool() {
        return (ResourcePool) getManagedObject("resourcePool");
    }

    public HostSystem[] getHosts() {
        return getManagedObjects("host", HostSystem.class);
    }
}
