package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer to a request to enable data consistency check.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EnableDataConsistencyCheckResponseDto {

    private Integer enabledObjectCount;
    private Long jobId;
}
