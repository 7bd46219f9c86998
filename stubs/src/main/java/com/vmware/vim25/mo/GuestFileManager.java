// Stands in for GuestFileManager of VMware's vSphere Java client (mo layer): folders of a guest and
// the URLs through which guest files are transferred over HTTPS. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestAuthentication;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

public class GuestFileManager extends ManagedObject {

    public GuestFileManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public void makeDirectoryInGuest(VirtualMachine vm, GuestAuthentication auth, String directoryPath,
                                     boolean createParentDirectories) throws RemoteException {
        getVimService().makeDirectoryInGuest(getMOR(), vm.getMOR(), auth, directoryPath, createParentDirectories);
    }

    public void deleteDirectoryInGuest(VirtualMachine vm, GuestAuthentication auth, String directoryPath,
                                       boolean recursive) throws RemoteException {
        getVimService().deleteDirectoryInGuest(getMOR(), vm.getMOR(), auth, directoryPath, recursive);
    }

    /**
     * @return the URL to which the content is sent by HTTP PUT; a "*" host in it stands for the
     *         host the session is connected to
     */
    public String initiateFileTransferToGuest(VirtualMachine vm, GuestAuthentication auth, String guestFilePath,
                                              GuestFileAttributes fileAttributes, long fileSize, boolean overwrite)
            throws RemoteException {
        return getVimService().initiateFileTransferToGuest(getMOR(), vm.getMOR(), auth, guestFilePath, fileAttributes,
                fileSize, overwrite);
    }

    /**
     * @return the URL from which the content is read by HTTP GET, and the file size
     */
    public FileTransferInformation initiateFileTransferFromGuest(VirtualMachine vm, GuestAuthentication auth,
                                                                 String guestFilePath) throws RemoteException {
        return getVimService().initiateFileTransferFromGuest(getMOR(), vm.getMOR(), auth, guestFilePath);
    }
}
