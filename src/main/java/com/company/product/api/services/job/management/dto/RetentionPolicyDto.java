package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Retention policy, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RetentionPolicyDto {

    private Integer maxCount;
    private ApiConstants.SAVEPOINT_RETENTION_MODE retentionMode;
    private Integer keepImmutableCount;
    private Boolean copyOneLatestOnly;
    private Integer keepDayCount;
    private Integer keepWeekCount;
    private Integer keepMonthCount;
    private Integer keepYearCount;
}
