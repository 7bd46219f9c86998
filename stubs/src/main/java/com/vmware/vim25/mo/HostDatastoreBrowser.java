// Stands in for HostDatastoreBrowser of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

public class HostDatastoreBrowser extends ManagedObject {

    public HostDatastoreBrowser(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * Searches a datastore folder and its subfolders; the task's result is an
     * ArrayOfHostDatastoreBrowserSearchResults.
     */
    public Task searchDatastoreSubFolders_Task(String datastorePath, HostDatastoreBrowserSearchSpec searchSpec)
            throws RemoteException {
        return new Task(getServerConnection(),
                getVimService().searchDatastoreSubFolders_Task(getMOR(), datastorePath, searchSpec));
    }
}
