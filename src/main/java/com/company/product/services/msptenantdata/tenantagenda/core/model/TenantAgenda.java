package com.company.product.services.msptenantdata.tenantagenda.core.model;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerRunType;
import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.sql.Time;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An entry of a tenant's agenda collected for the MSP: a job schedule with its next runs, a job
 * running now, or a finished job execution. An entry is identified in its tenant by its type, the
 * vid of its item and its creation time. Rows without a tenant are empty and are reused by later
 * inserts.
 */
@Entity
@Table(name = "TenantActivities")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantAgenda implements TenantDataCollectModel {

    public static final String TENANT_FIELD = "tenant";
    public static final String TENANT_UUID_FIELD = TENANT_FIELD + ".uuid";

    /**
     * What the entry stands for.
     */
    public enum TYPE {
        JOB_SCHEDULE,
        RUNNING_EXECUTION,
        FINISHED_EXECUTION
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId")
    private Tenant tenant;

    @Enumerated(EnumType.STRING)
    @Column(name = "Type")
    private TYPE type;

    /**
     * The vid of the item in the tenant (the job, or the job schedule).
     */
    @Column(name = "Vid")
    private String vid;

    @Column(name = "CreatedTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime createdTime;

    @Column(name = "Name")
    private String name;

    @Column(name = "Running")
    private Boolean running;

    @Column(name = "AutoCreatedTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime autoCreatedTime;

    @Column(name = "AutoTimezoneStr")
    private String autoTimezoneStr;

    @Column(name = "SchUuid")
    private String schUuid;

    @Column(name = "SchSilent")
    private Boolean schSilent;

    @Column(name = "SchCalculateFromNow")
    private Boolean schCalculateFromNow;

    @Column(name = "SchRunNow")
    private Boolean schRunNow;

    @Column(name = "SchRunOnce")
    private Boolean schRunOnce;

    @Column(name = "SchRepoMaintenanceType")
    private String schRepoMaintenanceType;

    @Column(name = "SchName")
    private String schName;

    @Column(name = "SchReferenceTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime schReferenceTime;

    @Column(name = "SchEffectiveDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime schEffectiveDate;

    @Column(name = "SchType")
    @Enumerated(EnumType.STRING)
    private ScheduleType schType;

    @Column(name = "SchStartTime")
    private Time schStartTime;

    @Column(name = "SchEndTime")
    private Time schEndTime;

    @Column(name = "SchEveryType")
    @Enumerated(EnumType.STRING)
    private EveryType schEveryType;

    @Column(name = "SchTimezone")
    private String schTimezone;

    @Column(name = "SchEvery")
    private Integer schEvery;

    @Column(name = "SchTriggerItem")
    private String schTriggerItem;

    @Column(name = "SchTriggerItemSchedule")
    private String schTriggerItemSchedule;

    @Column(name = "SchTriggerRunType")
    @Enumerated(EnumType.STRING)
    private TriggerRunType schTriggerRunType;

    @Column(name = "SchTriggerEvents")
    private String schTriggerEvents;

    @Column(name = "SchMonthlyEveryType")
    @Enumerated(EnumType.STRING)
    private MonthlyEveryType schMonthlyEveryType;

    @Column(name = "SchDayOfWeek")
    private Integer schDayOfWeek;

    @Column(name = "SchDayOfMonth")
    private Integer schDayOfMonth;

    @Column(name = "SchMonth")
    private Integer schMonth;

    @Column(name = "JobId")
    private Long jobId;

    @Column(name = "JobType")
    @Enumerated(EnumType.STRING)
    private Job.TYPE jobType;

    @Column(name = "JobSchId")
    private Long jobSchId;

    @Column(name = "JobSchEnabled")
    private Boolean jobSchEnabled;

    @Column(name = "JobSchRetentionType")
    @Enumerated(EnumType.STRING)
    private JobScheduleConstants.ScheduleRetentionType jobSchRetentionType;

    @Column(name = "OnValue")
    private Integer on;

    @Column(name = "JobSchNextTriggeredRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime jobSchNextTriggeredRun;

    @Column(name = "JobSchNextTriggeredRunType")
    @Enumerated(EnumType.STRING)
    private JobExecution.RUN_TYPE jobSchNextTriggeredRunType;

    @Column(name = "JobSchNextRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime jobSchNextRun;

    @Column(name = "JobSchPreviousNextRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime jobSchPreviousNextRun;

    @Column(name = "JobSchPosition")
    private Integer jobSchPosition;

    @Column(name = "JobSchCustomKeepSavepointCount")
    private Integer jobSchCustomKeepSavepointCount;

    @Column(name = "JobSchCustomKeepSavepointType")
    @Enumerated(EnumType.STRING)
    private JobScheduleConstants.CustomKeepSavepointType jobSchCustomKeepSavepointType;

    @Column(name = "JobSchKeepImmutableSavepointCount")
    private Integer jobSchKeepImmutableSavepointCount;

    @Column(name = "JobSchEstimatedMillis")
    private Long jobSchEstimatedMillis;

    @Column(name = "JobSchJobEnabledForProcessing")
    private Boolean jobSchJobEnabledForProcessing;

    @Column(name = "IdItemExecution")
    private Long idItemExecution;

    @Column(name = "FinishedExecutionType")
    private String finishedExecutionType;

    @Column(name = "FinishedExecutionTargetVid")
    private String finishedExecutionTargetVid;

    @Column(name = "FinishedExecutionTargetSubVid")
    private String finishedExecutionTargetSubVid;

    @Column(name = "FinishedExecutionTitle", length = 4096)
    private String finishedExecutionTitle;

    @Column(name = "FinishedExecutionState")
    private String finishedExecutionState;

    @Column(name = "FinishedExecutionStarted")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finishedExecutionStarted;

    @Column(name = "FinishedExecutionEnd")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finishedExecutionEnd;

    @Column(name = "LastUpdated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastUpdated;

    /**
     * A row that no entry fills.
     */
    public boolean isEmpty() {
        return tenant == null;
    }

    /**
     * Clears the row so that a later insert can reuse it.
     */
    public TenantAgenda clear() {
        return setTenant(null).setType(null).setVid(null).setCreatedTime(null).setRunning(null).setName(null).setLastUpdated(null);
    }

    @Override
    public String toString() {
        return "TenantAgenda{id=" + id + ", type=" + type + ", vid=" + vid + ", name=" + name + ", running=" + running + "}";
    }
}
