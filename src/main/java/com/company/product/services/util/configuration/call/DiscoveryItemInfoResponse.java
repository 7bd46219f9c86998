package com.company.product.services.util.configuration.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The inventory of one hypervisor: items, backups, replicas, clusters and jobs by type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemInfoResponse {

    private final CommonConstants.HvType hvType;
    private final long discoveryItemCount;
    private final long backupCount;
    private final Map<Job.TYPE, Integer> jobCount;
    private final long replicaCount;
    private final long realtimeReplicaCount;
    private final Integer clusterCount;
    /**
     * Physical machines only: the machines that are not AIX.
     */
    private long nonAixInventoryCount;

    public DiscoveryItemInfoResponse(CommonConstants.HvType hvType, long discoveryItemCount, long backupCount, Map<Job.TYPE, Integer> jobCount,
                                     long replicaCount, long realtimeReplicaCount, Integer clusterCount) {
        this.hvType = hvType;
        this.discoveryItemCount = discoveryItemCount;
        this.backupCount = backupCount;
        this.jobCount = jobCount;
        this.replicaCount = replicaCount;
        this.realtimeReplicaCount = realtimeReplicaCount;
        this.clusterCount = clusterCount;
    }
}
