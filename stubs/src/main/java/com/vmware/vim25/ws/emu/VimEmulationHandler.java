// Part of the replacement for VMware's vSphere Java client (no VMware counterpart): the hook through
// which a ServiceInstance answers vSphere calls and HTTP file transfers from an in-process emulation
// instead of a vSphere server. Registered per host with com.vmware.vim25.mo.EmulatedServiceInstances.
package com.vmware.vim25.ws.emu;

import com.vmware.vim25.ws.Argument;

import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;

public interface VimEmulationHandler {

    /**
     * Answers one vSphere call.
     *
     * @param methodName the vSphere method, e.g. "RetrievePropertiesEx" or "PowerOnVM_Task"
     * @param parameters its parameters in order; the first is "_this", the reference of the called object
     * @param returnType the vim25 type name of the result, "void" when there is none
     * @return the result, null for none
     * @throws RemoteException the fault the call raises (a vim25 MethodFault) or a failure to answer it
     */
    Object invoke(String methodName, Argument[] parameters, String returnType) throws RemoteException;

    /** Opens the file behind a host URL (HTTP GET of a datastore or guest file). */
    InputStream get(String url) throws RemoteException;

    /** Downloads the file behind a host URL into a local file. */
    void get(String url, File targetFile) throws RemoteException;

    /** Uploads a stream to a host URL (HTTP PUT), consuming and closing it. */
    void put(String url, InputStream in) throws RemoteException;
}
