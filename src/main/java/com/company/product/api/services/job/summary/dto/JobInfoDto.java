package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Information about job, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobInfoDto {

    private int diskCount;
    private long sourcesSize;
    private boolean enabled;
    private GroupInfoDto.STATUS status;
    private Integer vmCount;
    private Integer vmTemplateCount;
    private boolean licensed;
    private long sourcesAllocatedSize;
    private STATE crState;
    private Integer crVmPlanned;
    private boolean hasLastRun;
    private STATE lrState;
    private Long id;
    private Map<ApiConstants.HvType,Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE,Integer>> hvTypeBackupCount;
    private Map<ApiConstants.HvType,Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE,Integer>> hvTypeBackupHasRootDiskCount;
    private Collection<StorageInfoDto> storages;
    private Collection<TransporterInfoDto> transporters;
    private String name;
    private DateTime crDate;
    private long lrSkippedItems;
    private boolean lrProfilingEnabled;
    private long lrCompressionRatio;
    private List<SiteRecoveryActionExecutionInfo> crActionExecutions;
    private List<JobObjectInfoDto> objects;
    private JobProcessInfoDto preJobRun;
    private JobProcessInfoDto postJobRun;
    private long crTotalProcessedItem;
    private long crTotalNewProcessedItem;
    private String preScriptPath;
    private ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;
    private ScheduleDto[] schedules;
    private int averageDurationSampleCount;
    private int averageDurationMs;
    private boolean ransomwareScanAfterBackupSupported;
    private Boolean fromBackup;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private int notScannedSavepointCount;
    private int cleanSavepointCount;
    private int noThreatSavepointCount;
    private int infectedSavepointCount;
    private Integer lrBottleneckSourcePercent;
    private Integer lrBottleneckSourceTransporterPercent;
    private Integer lrBottleneckNetworkPercent;
    private Integer lrBottleneckTargetTransporterPercent;
    private Integer lrBottleneckTargetWritePercent;
    private List<SiteRecoveryActionInfoDto> actions;
    private List<SiteRecoveryActionExecutionInfo> lrActionExecutions;
    private int lrActionStopped;
    private int lrActionSkipped;
    private int lrActionFailed;
    private int lrActionSucceed;
    private ApiConstants.JOB_TYPE jobType;
    private ApiConstants.SITE_RECOVERY_RUN_TYPE lrSiteRecoveryRunType;
    private ApiConstants.HvType hvType;
    private Integer lrVmOk;
    private Integer lrVmFailed;
    private Integer lrVmStopped;
    private Integer lrVmSkipped;
    private Integer lrJobPriority;
    private DateTime lrDate;
    private DateTime lrFinishDate;
    private Long lrDurationMs;
    private ApiConstants.VM_VERIFICATION_TYPE vmVerificationType;
    private Long lrData;
    private Long lrSpeed;
    private Integer lrRecoveryTimeObjective;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE lrRecoveryTimeObjectiveType;
    private String vid;
    private boolean crAdhoc;
    private Long crDateRelative;
    private ApiConstants.FAILOVER_TYPE crFailoverType;
    private Integer crProgress;
    private Integer crRecoveryTimeObjective;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE crRecoveryTimeObjectiveType;
    private String crScheduleName;
    private ApiConstants.SITE_RECOVERY_RUN_TYPE crSiteRecoveryRunType;
    private Integer crVmFailed;
    private Integer crVmOk;
    private Integer crVmSkipped;
    private Integer crVmStopped;
    private boolean lrAdhoc;
    private Long lrDataKb;
    private ApiConstants.FAILOVER_TYPE lrFailoverType;
    private String lrScheduleName;
    private ApiConstants.APP_AWARE_MODE applicationAwareMode;
    private Boolean changedEncryption;
    private ApiConstants.EBS_VOLUME_MODE ebsVolumeMode;
    private ApiConstants.ENCRYPTION_MODE encryptionMode;
    private ApiConstants.LOG_TRUNCATION_MODE exchangeLogTruncationMode;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    private ApiConstants.RUN_SETTINGS_TYPE fullBackupRunSettingsType;
    private boolean generateMac;
    private ApiConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private ApiConstants.SCRIPT_BEHAVIOR postScriptBehavior;
    private ApiConstants.SCRIPT_ERROR_MODE postScriptErrorMode;
    private ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode;
    private String postScriptPath;
    private boolean powerSourceVmsOff;
    private boolean powerVmsOn;
    private ApiConstants.SCRIPT_BEHAVIOR preScriptBehavior;
    private ApiConstants.SCRIPT_ERROR_MODE preScriptErrorMode;
    private ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode;
    private Integer recoveryTimeObjective;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    private ApiConstants.RECOVERY_TYPE recoveryType;
    private RetentionPolicyDto retentionPolicy;
    private Boolean runFullOnPreFullFailed;
    private boolean sendReports;
    private Boolean shouldIgnoreEncryptionWarning;
    private ApiConstants.LOG_TRUNCATION_MODE sqlLogTruncationMode;
    private ApiConstants.TARGET_LOCATION_TYPE targetLocationType;
    private ApiConstants.TEMPORARY_VOLUME_TYPE temporaryVolumeType;
    private ApiConstants.THIN_DISK_MODE thinDiskMode;
    private ApiConstants.TRANSPORTER_MODE transporterMode;
    private Boolean useBackupEncryption;
    private DateTime added;
    private DateTime updated;
    private boolean reachedTerminalLimitState;
    private Boolean edited;
    private Boolean locked;
    private Boolean lockedRunningJob;
    private Boolean scheduleRetention;
    private boolean hasSaaSRepository;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private Boolean inRansomwareScanning;
    private Integer jobSameTypeCount;

    public JobInfoDto incSourcesSize(long size) {
        sourcesSize += size;
        return this;
    }

    /**
     * A negative size (no data) on either side leaves the sum at no data (-1).
     */
    public JobInfoDto incSourcesAllocatedSize(long size) {
        if (size < 0 || sourcesAllocatedSize < 0) {
            sourcesAllocatedSize = -1;
        } else {
            sourcesAllocatedSize += size;
        }
        return this;
    }

    public enum STATE {
        FAILED,
        OK,
        RUNNING,
        SKIPPED,
        STOPPED,
        WAITING_DEMAND,
        WAITING_SCHEDULE
    }
}
