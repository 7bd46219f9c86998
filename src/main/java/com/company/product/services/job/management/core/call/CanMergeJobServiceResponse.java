package com.company.product.services.job.management.core.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether the jobs can be merged and, when not, why.
 */
@Getter
@RequiredArgsConstructor
public class CanMergeJobServiceResponse {

    private final boolean canMerge;
    private final String message;
}
