package com.company.product.api.services.job.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to can merge job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CanMergeJobRequest {

    private Long sourceJobId;
    private Long targetJobId;
}
