// Stands in for ManagedObject of VMware's vSphere Java client (mo layer): a managed object bound to a
// server connection. Properties are read through the connection's property collector and operations
// are vSphere calls on the connection's VimPortType. Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.lang.reflect.Array;
import java.rmi.RemoteException;

public abstract class ManagedObject {

    private ServerConnection serverConnection;
    private ManagedObjectReference mor;

    /**
     * @param serverConnection the connection the object is read through; null for an object that only
     *                         carries its reference
     */
    public ManagedObject(ServerConnection serverConnection, ManagedObjectReference mor) {
        this.serverConnection = serverConnection;
        this.mor = mor;
    }

    public ManagedObjectReference getMOR() {
        return mor;
    }

    public ServerConnection getServerConnection() {
        return serverConnection;
    }

    protected void setServerConnection(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    protected VimPortType getVimService() {
        return serverConnection.getVimService();
    }

    /**
     * Reads one property (a path such as "runtime.powerState") from the server. A fault is thrown
     * wrapped in a RuntimeException whose cause is the fault, e.g. ManagedObjectNotFound.
     *
     * @return the value, null when the object has none
     */
    protected Object getCurrentProperty(String propertyName) {
        try {
            return retrieveCurrentProperty(propertyName);
        } catch (RemoteException e) {
            throw new RuntimeException("Cannot read property " + propertyName + " of " + mor, e);
        }
    }

    /** Like {@link #getCurrentProperty(String)}, with the fault thrown as it is. */
    protected Object retrieveCurrentProperty(String propertyName) throws RemoteException {
        return PropertyCollectorUtil.retrieveProperties(new ManagedObject[] {this}, mor.getType(),
                new String[] {propertyName})[0].get(propertyName);
    }

    /** The managed object that a reference-valued property names, null when it is unset. */
    protected ManagedObject getManagedObject(String propertyName) {
        return MorUtil.createExactManagedObject(serverConnection, (ManagedObjectReference) getCurrentProperty(propertyName));
    }

    /** The managed objects that an array-of-references property names; empty when it is unset. */
    @SuppressWarnings("unchecked")
    protected <T extends ManagedObject> T[] getManagedObjects(String propertyName, Class<T> type) {
        ManagedObjectReference[] mors = (ManagedObjectReference[]) getCurrentProperty(propertyName);
        int length = mors == null ? 0 : mors.length;
        T[] objects = (T[]) Array.newInstance(type, length);
        for (int i = 0; i < length; i++) {
            objects[i] = type.cast(MorUtil.createExactManagedObject(serverConnection, mors[i]));
        }
        return objects;
    }
}
