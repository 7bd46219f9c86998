package com.company.product.services.job.management.core.model;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerRunType;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobScheduleProperties {

    private Boolean scheduleRetentionType;

    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    private Integer customKeepSavepointCount;

    private Boolean copyOneLatestOnly;

    private Integer position;

    private Boolean enabled;

    private Boolean trigger;

    private Boolean triggerItemSchedule;

    private String triggerItem;

    private DateTime effectiveDate;

    private Long id;

    private String timezone;

    private EveryType everyType;

    private Integer every;

    private DateTime nextRun;

    private Boolean periodic;

    private Boolean type;

    private DateTime nextTriggeredRun;

    private JobExecution.RUN_TYPE nextTriggeredRunType;

    private TriggerRunType triggerRunType;

    private ScheduleConstants.TriggerEvent[] triggerEvents;

    private DateTime previousNextRun;

    private String scheduleName;

    private DateTime startTime;

    private DateTime endTime;

    private String on;

    private MonthlyEveryType monthlyEveryType;

    private Integer dayOfMonth;

    private String dayOfWeek;

    private Integer keepImmutableSavepointCount;

    private String month;

    private DateTime lastUpdated;
}
