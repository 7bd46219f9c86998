package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.Collection;

public class RefreshVirtualMachinesRequest extends AbstractRequest {
    private Collection<VirtualMachine> virtualMachines;
    private StopListener stopListener;

    /**
     * The collection reference is stored as given, so later changes by the caller show through
     * getVirtualMachines. Neither argument is checked for null.
     */
    public RefreshVirtualMachinesRequest(Collection<VirtualMachine> virtualMachines,
                                         StopListener stopListener) {
        this.virtualMachines = virtualMachines;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public Collection<VirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }
}
