// Stands in for MorUtil of VMware's vSphere Java client (mo layer): turns managed object references
// into managed objects of their exact class. Not VMware code.
package com.vmware.vim25.mo.util;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServerConnection;

public final class MorUtil {

    private static final String MO_PACKAGE = ManagedObject.class.getPackageName();

    private MorUtil() {
    }

    /**
     * The managed object of the class named by the reference's type, e.g. a HostSystem for type
     * "HostSystem", bound to the connection.
     *
     * @return null for a null reference, or for a type that has no managed object class here
     */
    public static ManagedObject createExactManagedObject(ServerConnection serverConnection,
                                                         ManagedObjectReference mor) {
        if (mor == null) {
            return null;
        }
        Class<?> moClass;
        try {
            moClass = Class.forName(MO_PACKAGE + "." + mor.getType());
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            return (ManagedObject) moClass.getConstructor(ServerConnection.class, ManagedObjectReference.class)
                    .newInstance(serverConnection, mor);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create a managed object for " + mor, e);
        }
    }

    /** As {@link #createExactManagedObject}, for a reference to an inventory entity. */
    public static ManagedEntity createExactManagedEntity(ServerConnection serverConnection,
                                                         ManagedObjectReference mor) {
        return (ManagedEntity) createExactManagedObject(serverConnection, mor);
    }
}
