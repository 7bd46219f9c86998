package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Refreshes one VM from its vCenter.
 */
@Data
@Accessors(chain = true)
public class RefreshVirtualMachineRequest {

    private VirtualMachine virtualMachine;
    private StopListener stopListener;
}
