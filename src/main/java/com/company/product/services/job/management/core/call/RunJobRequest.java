package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RunJobRequest {

    private JobRunTask.RUN_TYPE runType;

    private String[] sourceVids;

    private Long[] jobIds;

    private JobRunTask.BACKUP_TYPE backupType;

    private JobRunTask.FULL_BACKUP_MODE fullBackupMode;

    private JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;

    private JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    private Integer recoveryTimeObjective;

    private JobRunTask.FAILOVER_TYPE failoverType;

    private Integer customKeepSavepointCount;

    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    private Long selectedScheduleId;

    private Boolean useLastRunSavepointRetentionSetting;
}
