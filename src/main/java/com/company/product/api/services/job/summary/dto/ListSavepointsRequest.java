package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to list savepoints.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListSavepointsRequest {

    private boolean includeExpiredSavepoints;
}
