// Stands in for GuestOperationsManager of VMware's vSphere Java client (mo layer): the entry point of
// the guest operations (vSphere 5.0 and later), which reach guests through VMware Tools. Not VMware
// code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class GuestOperationsManager extends ManagedObject {

    public GuestOperationsManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The guest process manager, null when the server has none. */
    public GuestProcessManager getProcessManager() {
        return (GuestProcessManager) getManagedObject("processManager");
    }

    /** The guest file manager, null when the server has none. */
    public GuestFileManager getFileManager() {
        return (GuestFileManager) getManagedObject("fileManager");
    }
}
