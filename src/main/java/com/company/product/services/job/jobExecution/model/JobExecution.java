package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetails;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * One run of a job, from the moment it was queued until it finished.
 */
@Entity
@Table(name = "JobExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class JobExecution implements Identifiable {

    /**
     * Also stored by ordinal, so only append new states.
     */
    public enum STATE {
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED,
        CREATED;

        /**
         * The run has ended.
         */
        public static boolean isTerminal(STATE state) {
            return state != null && state != RUNNING && state != CREATED;
        }

        /**
         * The run is queued but has not started yet.
         */
        public static boolean isJustCreated(STATE state) {
            return state == CREATED;
        }
    }

    public enum BACKUP_METHOD_MODE {
        STORAGE_SNAPSHOT
    }

    public enum BACKUP_TYPE {
        FULL,
        INCREMENTAL
    }

    public enum FULL_BACKUP_MODE {
        ACTIVE,
        SYNTHETIC
    }

    public enum RUN_TYPE {
        ALL,
        FAIL,
        NOT_PROCESSED_ON_LAST_RUN,
        RUN,
        SKIP,
        SPECIFIC,
        TEST
    }

    public enum SITE_RECOVERY_RUN_TYPE {
        RUN,
        TEST
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId")
    private Job job;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SummaryId")
    private JobExecutionSummary summary;

    private Boolean useLastRunSavepointRetentionSetting;

    private Integer customKeepSavepointCount;

    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    private JobExecution.STATE state;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    private JobExecution.BACKUP_TYPE backupType;

    private JobExecution.FULL_BACKUP_MODE fullBackupMode;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    private JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;

    private JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    private Integer recoveryTimeObjective;

    private SiteRecoveryFailoverActionDetails.FAILOVER_TYPE failoverType;

    private Integer jobPriority;

    private JobExecution.BACKUP_METHOD_MODE backupMethodMode;

    private String name;

    private JobExecution.RUN_TYPE runType;

    private Long stoppedByUserId;

    private String sourceVidList;

    /**
     * The source items the run was limited to; null when it processes every object of the job.
     */
    public String[] getSourceVids() {
        return sourceVidList == null || sourceVidList.isEmpty() ? null : sourceVidList.split(",");
    }

    public JobExecution setSourceVids(String[] sourceVids) {
        this.sourceVidList = sourceVids == null ? null : String.join(",", sourceVids);
        return this;
    }

    public boolean isSucceeded() {
        return state == STATE.SUCCEEDED;
    }

    public boolean isTestSiteRecovery() {
        return siteRecoveryRunType == SITE_RECOVERY_RUN_TYPE.TEST;
    }

    public boolean isPlannedFailover() {
        return failoverType == SiteRecoveryFailoverActionDetails.FAILOVER_TYPE.PLANNED;
    }
}
