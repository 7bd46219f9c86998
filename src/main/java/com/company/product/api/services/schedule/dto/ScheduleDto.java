package com.company.product.api.services.schedule.dto;

import com.company.product.api.constants.ApiConstants;

import java.sql.Time;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Schedule, as sent to and from the UI.
 */
/**
 * A schedule of a job or of a repository maintenance task. Two schedules are equal when all their
 * settings are.
 */
@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
public class ScheduleDto {

    private Boolean enabled;
    private Long id;
    private ApiConstants.ScheduleType type;
    private ApiConstants.ScheduleRetentionType scheduleRetentionType;
    private String uuid;
    private String name;
    private Integer on;
    private String timezone;
    private Time startTime;
    private Time endTime;
    private ApiConstants.EveryType everyType;
    private ApiConstants.MonthlyEveryType monthlyEveryType;
    private Integer dayOfMonth;
    private Integer dayOfWeek;
    private DateTime effectiveDate;
    private DateTime referenceTime;
    private ApiConstants.TriggerRunType triggerRunType;
    private ApiConstants.TriggerEvent[] triggerEvents;
    private String triggerItem;
    private String triggerItemSchedule;
    private Integer every;
    private String triggerItemTypeName;
    private String triggerItemName;
    private int timezoneOffsetMs;
    private Long nextRunRelative;
    private Integer customKeepSavepointCount;
    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE customKeepSavepointType;
    private Boolean copyOneLatestOnly;
    private Integer keepImmutableSavepointCount;
    private Integer position;
    private Integer month;
    private DateTime nextRun;
}
