package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.request.AbstractRequest;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import lombok.Getter;

/**
 * Brings one VM, as Prism reports it, into the inventory of a discovery item without a full
 * refresh of the item.
 */
@Getter
public class AccountVirtualMachineRequest extends AbstractRequest {

    private final GetDtoUhuraVmConfigDTO vm;

    private final NutanixDiscoveryItem di;

    public AccountVirtualMachineRequest(GetDtoUhuraVmConfigDTO vm, NutanixDiscoveryItem di) {
        this.vm = vm;
        this.di = di;
    }
}
