package com.company.product.hypervisors.physical.discovery.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The vid of the machine of a discovery item and its disk capacity in KB.
 */
@Getter
@AllArgsConstructor
public class GetPhysicalMachineInfoResponse {

    private final String vid;
    private final Long capacityKb;
}
