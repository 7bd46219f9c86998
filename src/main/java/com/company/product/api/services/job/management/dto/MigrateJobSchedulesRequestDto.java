package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to migrate job schedules.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MigrateJobSchedulesRequestDto {

    private Long[] jobIds;
}
