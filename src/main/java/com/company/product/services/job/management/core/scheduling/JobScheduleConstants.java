package com.company.product.services.job.management.core.scheduling;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobScheduleConstants {

    public enum CustomKeepSavepointType {
        DAYS,
        MONTHS,
        WEEKS,
        YEARS
    }

    public enum ScheduleRetentionType {
        DAILY,
        MONTHLY,
        PERIODIC,
        RUN_AFTER_JOB,
        WEEKLY,
        YEARLY
    }

}
