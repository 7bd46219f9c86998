package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Save job priority, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveJobPriorityDto {

    private Long jobId;
    private Integer jobPriority;
}
