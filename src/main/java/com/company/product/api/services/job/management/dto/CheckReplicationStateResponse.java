package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer to a request to check replication state.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckReplicationStateResponse {

    private Long[] jobIds;
    private ReplicaStateDto[] replicaStateDtos;
}
