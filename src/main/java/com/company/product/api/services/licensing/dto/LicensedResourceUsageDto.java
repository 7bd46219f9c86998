package com.company.product.api.services.licensing.dto;

import java.util.Collection;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The licensed resources in use, each as the names of the items counted.
 */
@Getter
@AllArgsConstructor
public class LicensedResourceUsageDto {

    private final Collection<String> usedHosts;
    private final Collection<String> usedTenantHosts;
    private final Map<String, Integer> usedHostsTotalInfo;
    private final Collection<String> usedVms;
    private final Collection<String> usedEc2Instances;
    private final Collection<String> usedPhysicalServers;
    private final Collection<String> usedPhysicalWorkstations;
    private final Collection<String> usedOffice365Users;
    private final Collection<String> usedOracleDatabases;
    private final Collection<String> usedTotalNasSize;
    private final Collection<String> usedHostsForRtr;
    private final Collection<String> usedTenantHostsForRtr;
    private final Collection<String> usedVmsForRtr;
    private final Map<String, Integer> usedHostsTotalInfoForRtr;
}
