package com.company.product.services.job.jobExecution.model;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetails;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobExecution {

    public enum BACKUP_METHOD_MODE {
        STORAGE_SNAPSHOT
    }

    public enum BACKUP_TYPE {
        FULL
    }

    public enum FULL_BACKUP_MODE {
        ACTIVE,
        SYNTHETIC
    }

    public enum RUN_TYPE {
        NOT_PROCESSED_ON_LAST_RUN
    }

    public enum SITE_RECOVERY_RUN_TYPE {
        TEST
    }

    public enum STATE {
        FAILED,
        RUNNING,
        SKIPPED,
        STOPPED,
        SUCCEEDED
    }

    private JobExecutionSummary summary;

    private Long id;

    private Boolean useLastRunSavepointRetentionSetting;

    private Integer customKeepSavepointCount;

    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    private Job job;

    private JobExecution.STATE state;

    private DateTime started;

    private DateTime finished;

    private JobExecution.BACKUP_TYPE backupType;

    private JobExecution.FULL_BACKUP_MODE fullBackupMode;

    private Boolean testSiteRecovery;

    private Boolean plannedFailover;

    private DateTime added;

    private JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;

    private JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    private Integer recoveryTimeObjective;

    private SiteRecoveryFailoverActionDetails.FAILOVER_TYPE failoverType;

    private Integer jobPriority;

    private JobExecution.BACKUP_METHOD_MODE backupMethodMode;

    private String[] sourceVids;

    private String name;

    private Boolean succeeded;

    private JobExecution.RUN_TYPE runType;
}
