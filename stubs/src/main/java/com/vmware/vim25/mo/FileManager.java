// Stands in for FileManager of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

public class FileManager extends ManagedObject {

    public FileManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * @param name       a datastore path such as "[datastore1] vm/vm.vmdk"
     * @param datacenter the datacenter of the datastore; may be null when connected to a host
     */
    public Task deleteDatastoreFile_Task(String name, Datacenter datacenter) throws RemoteException {
        return new Task(getServerConnection(), getVimService().deleteDatastoreFile_Task(getMOR(), name,
                datacenter == null ? null : datacenter.getMOR()));
    }
}
