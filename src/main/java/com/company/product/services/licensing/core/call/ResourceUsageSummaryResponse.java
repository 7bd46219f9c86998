package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingUtils;

import lombok.Getter;

/**
 * Counts of licensed units, per kind: either the limits of the licence or the units in use.
 */
@Getter
public class ResourceUsageSummaryResponse {
    private final int vms;
    private final Integer sockets;
    private final int ec2Instances;
    private final int physicalServers;
    private final int physicalWorkstations;
    private final Integer office365Users;
    private final int oracleDatabases;
    private final Integer vmsForRtr;
    private final Integer socketsForRtr;
    private final Long totalNasSize;
    private final Long totalNasSizeSubscription;
    private final Long nasSizeSubscriptionLimit;

    public ResourceUsageSummaryResponse(int vms, int sockets, int ec2Instances, int physicalServers, int physicalWorkstations,
            int office365Users, int oracleDatabases, int vmsForRtr, int socketsForRtr, long totalNasSize,
            long totalNasSizeSubscription, Long nasSizeSubscriptionLimit) {
        this.vms = vms;
        this.sockets = sockets;
        this.ec2Instances = ec2Instances;
        this.physicalServers = physicalServers;
        this.physicalWorkstations = physicalWorkstations;
        this.office365Users = office365Users;
        this.oracleDatabases = oracleDatabases;
        this.vmsForRtr = vmsForRtr;
        this.socketsForRtr = socketsForRtr;
        this.totalNasSize = totalNasSize;
        this.totalNasSizeSubscription = totalNasSizeSubscription;
        this.nasSizeSubscriptionLimit = nasSizeSubscriptionLimit;
    }

    /**
     * The workloads the counts add up to: VMs, EC2 instances, physical servers, Oracle databases,
     * physical workstations (three to a workload) and the NAS size beyond the subscription.
     */
    public int getTotalUsedWorkloads() {
        return vms + ec2Instances + physicalServers + oracleDatabases
                + LicensingUtils.convertPhysicalWorkstationsToWorkloads(physicalWorkstations)
                + LicensingUtils.calculateUsedNasWorkloads(totalNasSize, nasSizeSubscriptionLimit, true);
    }
}
