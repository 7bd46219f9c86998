package com.company.product.services.licensing.allocation.model;

import java.util.Map;

import lombok.Getter;

/**
 * A snapshot of the licensed unit usage for support reports: the hosts in use and the units given
 * to each tenant (master tenant only, null otherwise) and the usage of the current tenant.
 */
@Getter
public class SupportData {

    private final Map<String, UsedHostInfo> hostToInfo;
    private final Map<String, AllocationInfo> tenantAllocationInfo;
    private final UsageInfo usageInfo;

    public SupportData(Map<String, UsedHostInfo> hostToInfo, Map<String, AllocationInfo> tenantAllocationInfo, UsageInfo usageInfo) {
        this.hostToInfo = hostToInfo;
        this.tenantAllocationInfo = tenantAllocationInfo;
        this.usageInfo = usageInfo;
    }
}
