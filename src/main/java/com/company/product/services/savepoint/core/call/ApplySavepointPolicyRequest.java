package com.company.product.services.savepoint.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The retention a job asks for on the savepoints of one target object: how many savepoints to
 * keep at most, and how many to keep per day, week, month and year, counted in the given timezone.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ApplySavepointPolicyRequest {

    private Integer maxSavepointCount;
    private Integer keepDayCount;
    private Integer keepWeekCount;
    private Integer keepMonthCount;
    private Integer keepYearCount;
    private Integer keepImmutableSavepointCount;
    private String targetObjectVid;
    private String targetTimezoneId;
}
