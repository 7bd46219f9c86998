// Stands in for OptionManager of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;

import java.rmi.RemoteException;

public class OptionManager extends ManagedObject {

    public OptionManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * @param name an option key, or a prefix ending with "." for every option under it
     */
    public OptionValue[] queryOptions(String name) throws RemoteException {
        return getVimService().queryOptions(getMOR(), name);
    }
}
