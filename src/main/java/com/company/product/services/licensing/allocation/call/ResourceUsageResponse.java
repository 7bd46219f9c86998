/*
 * Carries twelve string collections naming the resources in use, grouped by resource kind.
 */
package com.company.product.services.licensing.allocation.call;

import java.util.Collection;

import lombok.Data;

@Data
public class ResourceUsageResponse {
    private final Collection<String> usedTenantHosts;
    private final Collection<String> usedHosts;
    private final Collection<String> usedVms;
    private final Collection<String> usedEc2Instances;
    private final Collection<String> usedPhysicalServers;
    private final Collection<String> usedPhysicalWorkstations;
    private final Collection<String> usedOffice365Users;
    private final Collection<String> usedOracleDatabases;
    private final Collection<String> usedTotalNasSize;
    private final Collection<String> usedTenantHostsForRtr;
    private final Collection<String> usedHostsForRtr;
    private final Collection<String> usedVmsForRtr;
}
