// Stands in for Datastore of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class Datastore extends ManagedEntity {

    public Datastore(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
