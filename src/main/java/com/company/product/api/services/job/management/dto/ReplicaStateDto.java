package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Replica state, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReplicaStateDto {

    private boolean replicaExists;
    private String replicaVid;
    private String sourceVid;
    private Long jobId;
}
