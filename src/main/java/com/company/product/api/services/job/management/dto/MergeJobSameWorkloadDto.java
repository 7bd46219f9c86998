package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Merge job same workload, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MergeJobSameWorkloadDto {

    private String vid;
    private String subType;
    private String name;
}
