package com.company.product.api.services.job.management.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether two jobs can be merged, and why not.
 */
@Getter
@AllArgsConstructor
public class CanMergeJobResponse {

    private final boolean canMerge;
    private final String message;
}
