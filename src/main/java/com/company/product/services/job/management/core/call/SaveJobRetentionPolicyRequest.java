package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The retention policy to give a job.
 */
@Getter
@RequiredArgsConstructor
public class SaveJobRetentionPolicyRequest {

    private final Job job;
    private final RetentionPolicyDto retentionPolicy;
}
