// Stands in for Datastore of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;

public class Datastore extends ManagedEntity {

    public Datastore(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public DatastoreSummary getSummary() {
        return (DatastoreSummary) getCurrentProperty("summary");
    }

    public DatastoreInfo getInfo() {
        return (DatastoreInfo) getCurrentProperty("info");
    }

    /** The hosts that mount the datastore; empty when none does. */
    public DatastoreHostMount[] getHost() {
        DatastoreHostMount[] mounts = (DatastoreHostMount[]) getCurrentProperty("host");
        return mounts == null ? new DatastoreHostMount[0] : mounts;
    }
}
