package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshVirtualMachineRequest extends AbstractRequest {
    private VirtualMachine virtualMachine;
    private StopListener stopListener;

    /**
     * Both values are fixed here; there are no setters, and neither argument is checked for null.
     */
    public RefreshVirtualMachineRequest(VirtualMachine virtualMachine, StopListener stopListener) {
        this.virtualMachine = virtualMachine;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }
}
