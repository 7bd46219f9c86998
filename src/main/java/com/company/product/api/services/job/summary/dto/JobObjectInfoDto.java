package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Information about job object, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobObjectInfoDto {

    private long crProcessedItem;
    private long crNewProcessedItem;
    private ApiConstants.HvType objectHvType;
    private String sourceType;
    private String targetVid;
    private ApiConstants.BACKUP_METHOD_MODE backupMethodMode;
    private Long id;
    private ApiConstants.JOB_OBJECT_STATE crState;
    private ApiConstants.JOB_OBJECT_WAITING_REASON waitingReason;
    private String waitingForVid;
    private String waitingFor;
    private long remainWaitingTime;
    private long crDataTransferredUncompressed;
    private long crSpeed;
    private long crBandwidthLimit;
    private long crDuration;
    private int crProgress;
    private Integer lrSkippedItems;
    private String lrStepVid;
    private ApiConstants.JOB_OBJECT_STATE lrState;
    private boolean lrProfilingEnabled;
    private String sourceName;
    private ApiConstants.JOB_OBJECT_POWER_STATE sourcePowerState;
    private ApiConstants.ARCH cpuArchitecture;
    private String sourceSubType;
    private String sourceVid;
    private String targetName;
    private String targetSubType;
    private ApiConstants.JOB_OBJECT_POWER_STATE targetPowerState;
    private boolean hasCompletedSavepoint;
    private String screenshotName;
    private String screenshotPath;
    private ApiConstants.VM_VERIFICATION_STATE verificationState;
    private ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE flashBootState;
    private boolean lastFullFailed;
    private ApiConstants.JOB_RUN_EXECUTION_STEP_TYPE type;
    private Integer infectedSavepointCount;
    private ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE rpoType;
    private int crRpoValue;
    private ApiConstants.JOB_EXECUTION_STEP_STATE jobExecutionStepState;
    private String vid;
    private Long lrDuration;
    private Long lrTotalDuration;
    private Long lrDataTransferredUncompressed;
    private Long lrSpeed;
    private Long lrBandwidthLimit;
    private ApiConstants.TRANSPORTER_MODE[] lrTransporterModes;
    private Integer lrBottleneckSourcePercent;
    private Integer lrBottleneckSourceTransporterPercent;
    private Integer lrBottleneckNetworkPercent;
    private Integer lrBottleneckTargetTransporterPercent;
    private Integer lrBottleneckTargetWritePercent;
    private ApiConstants.TRANSPORTER_MODE[] crTransporterModes;
    private Long crTotalDuration;
    private List<LogicalStepDto> crLogicalSteps;
    private String crActionName;
    private Boolean includedInJobRun;
    private ApiConstants.BACKUP_TYPE lrBackupType;
    private List<LogicalStepDto> lrLogicalSteps;
}
