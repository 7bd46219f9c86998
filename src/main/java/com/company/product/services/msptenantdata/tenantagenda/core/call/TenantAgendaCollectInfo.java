package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerRunType;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;

import java.io.Serializable;
import java.sql.Time;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One agenda entry as a tenant reports it: its key (type, vid of the item, creation time) and the
 * schedule, job and execution details that the MSP shows.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TenantAgendaCollectInfo implements Serializable {

    private TenantAgenda.TYPE type;
    private String vid;
    private DateTime createdTime;
    private String name;
    private Boolean running;
    private DateTime autoCreatedTime;
    private String autoTimezoneStr;
    private String schUuid;
    private Boolean schSilent;
    private Boolean schCalculateFromNow;
    private Boolean schRunNow;
    private Boolean schRunOnce;
    private String schRepoMaintenanceType;
    private String schName;
    private DateTime schReferenceTime;
    private DateTime schEffectiveDate;
    private ScheduleType schType;
    private Time schStartTime;
    private Time schEndTime;
    private EveryType schEveryType;
    private String schTimezone;
    private Integer schEvery;
    private String schTriggerItem;
    private String schTriggerItemSchedule;
    private TriggerRunType schTriggerRunType;
    private String schTriggerEvents;
    private MonthlyEveryType schMonthlyEveryType;
    private Integer schDayOfWeek;
    private Integer schDayOfMonth;
    private Integer schMonth;
    private Long jobId;
    private Job.TYPE jobType;
    private Long jobSchId;
    private Boolean jobSchEnabled;
    private JobScheduleConstants.ScheduleRetentionType jobSchRetentionType;
    private Integer on;
    private DateTime jobSchNextTriggeredRun;
    private JobExecution.RUN_TYPE jobSchNextTriggeredRunType;
    private DateTime jobSchNextRun;
    private DateTime jobSchPreviousNextRun;
    private Integer jobSchPosition;
    private Integer jobSchCustomKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType jobSchCustomKeepSavepointType;
    private Integer jobSchKeepImmutableSavepointCount;
    private Long jobSchEstimatedMillis;
    private Boolean jobSchJobEnabledForProcessing;
    private Long idItemExecution;
    private String finishedExecutionType;
    private String finishedExecutionTargetVid;
    private String finishedExecutionTargetSubVid;
    private String finishedExecutionTitle;
    private String finishedExecutionState;
    private DateTime finishedExecutionStarted;
    private DateTime finishedExecutionEnd;
    private DateTime lastUpdated;

    /**
     * An entry without its key cannot be stored.
     */
    public boolean invalid() {
        return type == null || vid == null || vid.isEmpty();
    }

    /**
     * Whether the stored entry is this one: same type, vid and creation time.
     */
    public boolean isSameAs(TenantAgenda agenda) {
        return agenda != null && type == agenda.getType() && vid != null && vid.equals(agenda.getVid())
                && (createdTime == null ? agenda.getCreatedTime() == null
                : agenda.getCreatedTime() != null && createdTime.getMillis() == agenda.getCreatedTime().getMillis());
    }
}
