package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunRequestDto {

    private Long[] jobIds;
    private RUN_TYPE runType;
    private ApiConstants.BACKUP_TYPE backupType;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    private ApiConstants.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    private ApiConstants.FAILOVER_TYPE failoverType;
    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE customKeepSavepointType;
    private Long selectedScheduleId;
    private boolean useSchedulePosition;
    private Integer recoveryTimeObjective;
    private boolean useLastRunSavepointRetentionSetting;
    private Integer customKeepSavepointCount;
    private String[] sourceVids;

    public enum RUN_TYPE {
        ALL,
        FAIL,
        NOT_PROCESSED_ON_LAST_RUN,
        RUN,
        SKIP,
        TEST
    }
}
