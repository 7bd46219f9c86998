// Stands in for IoFilterManager of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

public class IoFilterManager extends ManagedObject {

    public IoFilterManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The I/O filters installed on the cluster; empty when it has none. */
    public ClusterIoFilterInfo[] queryIoFilterInfo(ComputeResource compRes) throws RemoteException {
        ClusterIoFilterInfo[] infos = getVimService().queryIoFilterInfo(getMOR(), compRes.getMOR());
        return infos == null ? new ClusterIoFilterInfo[0] : infos;
    }

    /** The issues that the last install, upgrade or uninstall of the filter left on the cluster's hosts. */
    public IoFilterQueryIssueResult queryIoFilterIssues(String filterId, ComputeResource compRes) throws RemoteException {
        return getVimService().queryIoFilterIssues(getMOR(), filterId, compRes.getMOR());
    }
}
