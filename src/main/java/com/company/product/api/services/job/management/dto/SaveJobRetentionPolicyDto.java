package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Save job retention policy, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveJobRetentionPolicyDto {

    private RetentionPolicyDto retentionPolicy;
    private Long jobId;
}
