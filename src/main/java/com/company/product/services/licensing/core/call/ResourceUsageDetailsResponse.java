package com.company.product.services.licensing.core.call;

import java.util.Collection;
import java.util.Map;

import lombok.Getter;

/**
 * The licensed units in use, by kind, as licensing ids, and the sockets of each used host;
 * separately for real-time replication.
 */
@Getter
public class ResourceUsageDetailsResponse {
    private final Collection<String> usedHosts;
    private final Collection<String> usedTenantHosts;
    private final Collection<String> usedVms;
    private final Collection<String> usedEc2Instances;
    private final Collection<String> usedPhysicalServers;
    private final Collection<String> usedPhysicalWorkstations;
    private final Collection<String> usedOffice365Users;
    private final Collection<String> usedOracleDatabases;
    private final Collection<String> usedTotalNasSize;
    private final Map<String, Integer> usedHostsTotalInfo;
    private final Collection<String> usedHostsForRtr;
    private final Collection<String> usedTenantHostsForRtr;
    private final Collection<String> usedVmsForRtr;
    private final Map<String, Integer> usedHostsTotalInfoForRtr;

    public ResourceUsageDetailsResponse(Collection<String> usedHosts, Collection<String> usedTenantHosts, Collection<String> usedVms,
            Collection<String> usedEc2Instances, Collection<String> usedPhysicalServers, Collection<String> usedPhysicalWorkstations,
            Collection<String> usedOffice365Users, Collection<String> usedOracleDatabases, Collection<String> usedTotalNasSize,
            Map<String, Integer> usedHostsTotalInfo, Collection<String> usedHostsForRtr, Collection<String> usedTenantHostsForRtr,
            Collection<String> usedVmsForRtr, Map<String, Integer> usedHostsTotalInfoForRtr) {
        this.usedHosts = usedHosts;
        this.usedTenantHosts = usedTenantHosts;
        this.usedVms = usedVms;
        this.usedEc2Instances = usedEc2Instances;
        this.usedPhysicalServers = usedPhysicalServers;
        this.usedPhysicalWorkstations = usedPhysicalWorkstations;
        this.usedOffice365Users = usedOffice365Users;
        this.usedOracleDatabases = usedOracleDatabases;
        this.usedTotalNasSize = usedTotalNasSize;
        this.usedHostsTotalInfo = usedHostsTotalInfo;
        this.usedHostsForRtr = usedHostsForRtr;
        this.usedTenantHostsForRtr = usedTenantHostsForRtr;
        this.usedVmsForRtr = usedVmsForRtr;
        this.usedHostsTotalInfoForRtr = usedHostsTotalInfoForRtr;
    }
}
