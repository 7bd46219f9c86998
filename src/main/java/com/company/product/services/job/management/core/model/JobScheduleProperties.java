package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.FetchType;
import org.hibernate.annotations.Type;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerEvent;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerRunType;
import com.company.product.services.util.schedule.model.TriggerEventsConverter;
import java.sql.Time;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTimeZone;

/**
 * A schedule of a job, with the retention of the savepoints its runs make when the job keeps
 * them by schedule.
 */
@Entity
@Table(name = "JobScheduleProperties")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobScheduleProperties implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private JobScheduleConstants.ScheduleRetentionType scheduleRetentionType;

    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    private Integer customKeepSavepointCount;

    private Boolean copyOneLatestOnly;

    private Integer position;

    private Boolean enabled;

    private String triggerItemSchedule;

    private String triggerItem;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime effectiveDate;

    @Column(name = "TimezoneName")
    private String timezone;

    private EveryType everyType;

    private Integer every;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime nextRun;

    private ScheduleType type;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime nextTriggeredRun;

    private JobExecution.RUN_TYPE nextTriggeredRunType;

    private TriggerRunType triggerRunType;

    @Convert(converter = TriggerEventsConverter.class)
    private TriggerEvent[] triggerEvents;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime previousNextRun;

    private String scheduleName;

    private Time startTime;

    private Time endTime;

    private Integer on;

    private MonthlyEveryType monthlyEveryType;

    private Integer dayOfMonth;

    private Integer dayOfWeek;

    private Integer keepImmutableSavepointCount;

    private Integer month;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastUpdated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "job", insertable = false, updatable = false)
    private Job job;

    @Override
    public String getName() {
        return scheduleName;
    }

    public boolean isTrigger() {
        return type == ScheduleType.TRIGGER;
    }

    public boolean isPeriodic() {
        return type == ScheduleType.PERIODICALLY;
    }

    /**
     * Whether the schedule sets its own savepoint retention.
     */
    public boolean hasCustomRetentionSettingInfo() {
        return scheduleRetentionType != null && customKeepSavepointType != null && customKeepSavepointCount != null;
    }

    public String resolveTimezone() {
        return timezone == null || timezone.isEmpty() ? DateTimeZone.getDefault().getID() : timezone;
    }
}
