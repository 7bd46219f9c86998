package com.company.product.hypervisors.vmware.discovery.core.model;

import com.vmware.vim25.FaultToleranceConfigInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What vSphere reported about a VM's fault tolerance in one discovery: its FT configuration (null
 * when FT is off) and its instance UUID (null when not reported).
 */
@Getter
@Setter
@Accessors(chain = true)
public class FtInfoDiscovery {
    private String vmConfigInstanceUuid;
    private FaultToleranceConfigInfo ftInfo;
}
