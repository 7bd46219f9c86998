/*
 * Request pairing one VmeVirtualMachine with a StopListener. Both values are set only in the
 * constructor and read back through getters. No setters exist, so neither reference can be
 * replaced after construction.
 */
package com.company.product.hypervisors.vme.discovery.core.call;

import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshVirtualMachineRequest extends AbstractRequest {
    private VmeVirtualMachine virtualMachine;
    private StopListener stopListener;

    public RefreshVirtualMachineRequest(VmeVirtualMachine virtualMachine, StopListener stopListener) {
        this.virtualMachine = virtualMachine;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public VmeVirtualMachine getVirtualMachine() {
        return virtualMachine;
    }
}
