package com.company.product.api.services.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The inventory of one hypervisor type as the product configuration reports it: items, backups,
 * replicas, clusters and jobs by type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemInfoDto {

    private ApiConstants.HvType hvType;
    private long discoveryItemCount;
    private long backupCount;
    private Map<ApiConstants.JOB_TYPE, Integer> jobCount;
    private long replicaCount;
    private long realtimeReplicaCount;
    private Integer clusterCount;
    /**
     * Physical machines only: the machines that are not AIX.
     */
    private long nonAixInventoryCount;
}
