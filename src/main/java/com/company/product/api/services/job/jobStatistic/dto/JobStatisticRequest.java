package com.company.product.api.services.job.jobStatistic.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to job statistic.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobStatisticRequest {

    private Long[] jobIds;
    private Long groupId;
}
