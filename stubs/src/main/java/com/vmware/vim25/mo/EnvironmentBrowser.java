// Stands in for EnvironmentBrowser of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class EnvironmentBrowser extends ManagedObject {

    public EnvironmentBrowser(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The browser of the datastores the VM's environment can use. */
    public HostDatastoreBrowser getDatastoreBrowser() {
        return (HostDatastoreBrowser) getManagedObject("datastoreBrowser");
    }
}
