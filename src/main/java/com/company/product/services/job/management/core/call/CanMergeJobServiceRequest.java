package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether the source job can be merged into the target job.
 */
@Getter
@RequiredArgsConstructor
public class CanMergeJobServiceRequest {

    private final Job sourceJob;
    private final Job targetJob;
}
