package com.company.product.services.job.management.core.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Merges the source job into the target job.
 */
@Getter
@RequiredArgsConstructor
public class MergeJobServiceRequest {

    private final long sourceJobId;
    private final long targetJobId;
}
