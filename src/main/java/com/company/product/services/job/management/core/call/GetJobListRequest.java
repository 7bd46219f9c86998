package com.company.product.services.job.management.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A page of the jobs, sorted by name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetJobListRequest {

    private int start;
    private int count;
}
