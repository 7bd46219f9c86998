/*
 * Request carrying a collection of VmeVirtualMachine objects and a StopListener. Both are fixed at
 * construction and exposed only through getters.
 */
package com.company.product.hypervisors.vme.discovery.core.call;

import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.Collection;

public class RefreshVirtualMachinesRequest extends AbstractRequest {
    private Collection<VmeVirtualMachine> virtualMachines;
    private StopListener stopListener;

    /**
     * The caller's collection reference is stored rather than copied, so later changes made by the
     * caller show through getVirtualMachines.
     */
    public RefreshVirtualMachinesRequest(Collection<VmeVirtualMachine> virtualMachines,
                                         StopListener stopListener) {
        this.virtualMachines = virtualMachines;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public Collection<VmeVirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }
}
