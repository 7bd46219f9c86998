// Stands in for ClusterComputeResource of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class ClusterComputeResource extends ComputeResource {

    public ClusterComputeResource(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
