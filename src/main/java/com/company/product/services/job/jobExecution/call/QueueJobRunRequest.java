package com.company.product.services.job.jobExecution.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * A run of a job to queue: who asked for it, until when it may start, and the options of the run.
 * Null options take the job's own settings.
 */
@Getter
@AllArgsConstructor
public class QueueJobRunRequest {

    private final Job job;
    private final BasicAccountInfo initiatedBy;
    private final BasicAccountInfo accountInfo;
    private final DateTime deadline;
    private final boolean scheduled;
    private final JobRunTask.RUN_TYPE runType;
    private final JobRunTask.BACKUP_TYPE backupType;
    private final JobRunTask.FULL_BACKUP_MODE fullBackupMode;
    private final JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private final JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    private final Integer recoveryTimeObjective;
    private final JobRunTask.FAILOVER_TYPE failoverType;
    private final String[] sourceVids;
    private final Integer customKeepSavepointCount;
    private final JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    private final Long jobScheduleId;
    private final boolean useLastRunSavepointRetentionSetting;
}
