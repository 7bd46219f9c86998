// Stands in for DistributedVirtualPortgroup of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class DistributedVirtualPortgroup extends Network {

    public DistributedVirtualPortgroup(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
