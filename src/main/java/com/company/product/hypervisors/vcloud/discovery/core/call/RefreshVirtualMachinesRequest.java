package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Refreshes VMs, grouped by their vCenter.
 */
@Data
@Accessors(chain = true)
public class RefreshVirtualMachinesRequest {

    private List<VirtualMachine> virtualMachines;
    private StopListener stopListener;
}
