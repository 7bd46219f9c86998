/*
 * Holds one vSphere ServiceInstance as collector state; setServiceInstance stores it and returns
 * this for chaining, and close releases it.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation.state;

import com.company.product.services.datasecurity.monitoring.core.operation.state.MonitoringCollectorState;
import com.vmware.vim25.mo.ServiceInstance;

public class VmwareCollectorState implements MonitoringCollectorState {

    private volatile ServiceInstance serviceInstance;

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public VmwareCollectorState setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
        return this;
    }

    @Override
    public void close() throws Exception {
        // Clearing the field after closing makes a repeat close a no-op; if
        // serviceInstance.close() throws, the field keeps its value. The volatile field lets other
        // threads see the cleared reference.
        if (null != serviceInstance) {
            serviceInstance.close();
            serviceInstance = null;
        }
    }

}
