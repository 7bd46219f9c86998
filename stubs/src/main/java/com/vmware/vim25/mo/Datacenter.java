// Stands in for Datacenter of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class Datacenter extends ManagedEntity {

    public Datacenter(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public Folder getVmFolder() {
        return (Folder) getManagedObject("vmFolder");
    }

    public Folder getHostFolder() {
        return (Folder) getManagedObject("hostFolder");
    }

    public Folder getDatastoreFolder() {
        return (Folder) getManagedObject("datastoreFolder");
    }

    public Network[] getNetworks() {
        return getManagedObjects("network", Network.class);
    }
}
