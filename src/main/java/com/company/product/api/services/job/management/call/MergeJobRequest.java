package com.company.product.api.services.job.management.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to merge job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MergeJobRequest {

    private Long sourceJobId;
    private Long targetJobId;
}
