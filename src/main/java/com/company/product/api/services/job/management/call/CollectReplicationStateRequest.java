package com.company.product.api.services.job.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to collect replication state.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectReplicationStateRequest {

    private Long jobId;
}
