package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How many of the counted items are VMs and how many are templates.
 */
@Getter
@AllArgsConstructor
public class CountVmTypesResponse {

    private final int vmCount;
    private final int vmTemplateCount;
}
