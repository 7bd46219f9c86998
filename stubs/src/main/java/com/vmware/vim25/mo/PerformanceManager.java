// Stands in for PerformanceManager of VMware's vSphere Java client (mo layer). Not VMware code.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfQuerySpec;

import java.rmi.RemoteException;

public class PerformanceManager extends ManagedObject {

    public PerformanceManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The performance counters the server collects. */
    public PerfCounterInfo[] getPerfCounter() {
        return (PerfCounterInfo[]) getCurrentProperty("perfCounter");
    }

    /** The samples of each queried entity, null when there are none. */
    public PerfEntityMetricBase[] queryPerf(PerfQuerySpec[] querySpec) throws RemoteException {
        return getVimService().queryPerf(getMOR(), querySpec);
    }
}
