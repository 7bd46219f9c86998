package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.List;

public class RefreshVirtualMachinesRequest extends AbstractRequest {
    private final List<VirtualMachine> virtualMachines;
    private final StopListener stopListener;

    public RefreshVirtualMachinesRequest(List<VirtualMachine> virtualMachines, StopListener stopListener) {
        this.virtualMachines = virtualMachines;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public List<VirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }
}
