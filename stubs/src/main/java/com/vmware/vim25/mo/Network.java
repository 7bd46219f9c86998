// Stands in for Network of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetworkSummary;

public class Network extends ManagedEntity {

    public Network(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public NetworkSummary getSummary() {
        return (NetworkSummary) getCurrentProperty("summary");
    }
}
