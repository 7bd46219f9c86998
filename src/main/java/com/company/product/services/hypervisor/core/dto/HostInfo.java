package com.company.product.services.hypervisor.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A hypervisor host as the support bundle describes it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HostInfo {
    private String hwVersion;
    private int socketCount;
    private int vmCount;
}
