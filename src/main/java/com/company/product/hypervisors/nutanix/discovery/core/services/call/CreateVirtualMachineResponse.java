package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The VM that was created, as Prism reports it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateVirtualMachineResponse {

    private GetDtoUhuraVmConfigDTO vm;
}
