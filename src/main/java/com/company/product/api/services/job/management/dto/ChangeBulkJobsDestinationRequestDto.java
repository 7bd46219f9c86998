package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to change bulk jobs destination.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChangeBulkJobsDestinationRequestDto {

    private Long[] jobIds;
    private String destinationVid;
    private boolean keepOldBackups;
}
