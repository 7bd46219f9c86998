// Stands in for GuestProcessManager of VMware's vSphere Java client (mo layer): starts programs in a
// guest and reads guest processes and environment. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.GuestAuthentication;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

public class GuestProcessManager extends ManagedObject {

    public GuestProcessManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** Starts the program and gives its pid without waiting for it. */
    public long startProgramInGuest(VirtualMachine vm, GuestAuthentication auth, GuestProgramSpec spec)
            throws RemoteException {
        return getVimService().startProgramInGuest(getMOR(), vm.getMOR(), auth, spec);
    }

    /**
     * @param pids the processes to list; null for all. A process that ended recently is listed
     *             with its exit code.
     */
    public GuestProcessInfo[] listProcessesInGuest(VirtualMachine vm, GuestAuthentication auth, long[] pids)
            throws RemoteException {
        GuestProcessInfo[] processes = getVimService().listProcessesInGuest(getMOR(), vm.getMOR(), auth, pids);
        return processes == null ? new GuestProcessInfo[0] : processes;
    }

    /**
     * @param names the variables to read; null for all
     * @return the set ones as "name=value" strings
     */
    public String[] readEnvironmentVariableInGuest(VirtualMachine vm, GuestAuthentication auth, String[] names)
            throws RemoteException {
        String[] variables = getVimService().readEnvironmentVariableInGuest(getMOR(), vm.getMOR(), auth, names);
        return variables == null ? new String[0] : variables;
    }
}
