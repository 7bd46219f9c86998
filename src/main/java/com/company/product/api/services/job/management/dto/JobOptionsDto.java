package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job options, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobOptionsDto {

    private NAMING_TYPE namingType;
    private ApiConstants.APP_AWARE_MODE applicationAwareMode;
    private USE_INSTALLED_VM_AGENTS useInstalledVmAgents;
    private APP_AWARE_AGENT_MODE applicationAwareAgentMode;
    private TRANSPORTER_TYPE transporterType;
    private ApiConstants.TRANSPORTER_MODE transporterMode;
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;
    private ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;
    private DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;
    private DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;
    private ApiConstants.ENCRYPTION_MODE encryptionMode;
    private ApiConstants.THIN_DISK_MODE thinDiskMode;
    private ApiConstants.EBS_VOLUME_MODE ebsVolumeMode;
    private ApiConstants.TEMPORARY_VOLUME_TYPE temporaryVolumeType;
    private ApiConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode;
    private ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode;
    private ApiConstants.SCRIPT_BEHAVIOR preScriptBehavior;
    private ApiConstants.SCRIPT_BEHAVIOR postScriptBehavior;
    private ApiConstants.SCRIPT_ERROR_MODE preScriptErrorMode;
    private ApiConstants.SCRIPT_ERROR_MODE postScriptErrorMode;
    private ApiConstants.SCRIPT_TIMEOUT_TYPE preScriptTimeoutType;
    private ApiConstants.SCRIPT_TIMEOUT_TYPE postScriptTimeoutType;
    private ApiConstants.VM_VERIFICATION_TYPE vmVerificationType;
    private SKIP_UNUSED_BLOCKS skipUnusedBlocks;
    private SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions;
    private ApiConstants.RUN_SETTINGS_TYPE fullBackupRunSettingsType;
    private Integer fullBackupDayOfWeek;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    private ApiConstants.TARGET_LOCATION_TYPE targetLocationType;
    private TAPE_APPENDING tapeAppending;
    private ARCHIVED_LOG_BACKUP_MODE archivedLogBackupMode;
    private ARCHIVED_LOG_TRUNCATION_MODE archivedLogTruncationMode;
    private BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode;
    private ApiConstants.BACKUP_ENCRYPTION backupEncryptionMode;
    private String preScriptExecutionPath;
    private long preScriptTimeoutInSecs;
    private String postScriptExecutionPath;
    private long postScriptTimeoutInSecs;
    private String vmVerificationTargetVid;
    private String vmVerificationStorageVid;
    private String vmVerificationStoragePath;
    private Integer vmVerificationDelay;
    private VM_VERIFICATION_DELAY_UNIT vmVerificationDelayUnit;
    private Integer vmVerificationRto;
    private Integer vmVerificationLimit;
    private Boolean vmVerificationDiscard;
    private Integer fullBackupDayOfMonth;
    private Integer fullBackupEveryJobRuns;
    private Boolean runFullOnPreFullFailed;
    private Integer recoveryTimeObjective;
    private Long transporterPoolId;
    private Boolean enabledLimitedTransporterLoad;
    private Integer limitedTransporterLoad;
    private Integer maxTapeDrive;
    private Integer foldersPerConcurrentTask;
    private Boolean enabledMultipleChannelsProcessing;
    private Integer channelsPerDisk;
    private Boolean enabledTargetStorageMinimumFreeSpaceCheck;
    private Integer targetStorageMinimumFreeSpace;
    private FREE_SPACE_TYPE targetStorageMinimumFreeSpaceType;
    private Boolean profilingEnabled;
    private Integer jobPriority;
    private ApiConstants.BACKUP_ENCRYPTION previousBackupEncryptionMode;
    private String kmsKey;
    private Long previousEncryptionPasswordId;
    private Long encryptionPasswordId;
    private RetentionPolicyDto retentionPolicy;
    private ApiConstants.LOG_TRUNCATION_MODE exchangeLogTruncationMode;
    private ApiConstants.LOG_TRUNCATION_MODE sqlLogTruncationMode;
    private Boolean fileIndexing;
    private Boolean fileSystemStructure;
    private ApiConstants.RECOVERY_TYPE recoveryType;
    private Boolean powerVmsOn;
    private Boolean generateMac;
    private Boolean sendReports;
    private String recipientList;
    private Boolean driverAndToolMode;
    private Boolean powerSourceVmsOff;
    private Boolean removeJournalDisks;
    private String[] excludedVid;
    private RE_IP_MODE reIpMode;
    private String[] reIpRuleVidList;
    private NETWORK_MAPPING_MODE networkMappingMode;
    private String[] networkMappingVidList;
    private Long scanServerId;
    private CommonConstants.ANTIVIRUS_SCAN_TYPE scanType;
    private CommonConstants.SCAN_MALWARE_DETECTION scanMalwareDetection;
    private Integer scanTimeout;
    private String proxyTransporterVid;
    private Boolean mapNewSourceItem;
    private Boolean backupGroupMailboxesFiles;
    private Boolean backupEmailMessages;
    private Boolean backupCalendarEvents;
    private Boolean backupContacts;
    private Boolean backupOneNotes;
    private Boolean backupPublicFolders;
    private Boolean backupInPlaceArchive;
    private Boolean backupInPlaceHold;
    private Boolean backupLitigationHold;
    private LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType;
    private Integer limitDataStorageOnSourceHostPerVmValue;
    private Boolean enableLimitDataStorageOnSourceHostPerVm;
    private ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType;
    private ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveLimitType;
    private JOURNAL_HISTORY_TYPE journalHistoryLimitType;
    private JOURNAL_SIZE_TYPE journalSizeLimitType;
    private JOURNAL_SIZE_TYPE journalSizeAlertType;
    private JOURNAL_LIMIT_TYPE journalLimitType;
    private JOURNAL_MODE journalMode;
    private Integer recoveryPointObjective;
    private Boolean failJobIfRpoExceeds;
    private Integer recoveryPointObjectiveLimit;
    private Integer journalHistoryLimit;
    private Boolean alertWhenJournalSizeReachedLimit;
    private Integer journalSizeAlert;
    private Integer journalSizeLimit;
    private String sourceTransporterVid;
    private String targetTransporterVid;
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode;
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode;
    private String sourceReplacementTransporterVid;
    private String targetReplacementTransporterVid;
    private List<TransporterMappingDto> transporterMapping;
    private Long id;
    private Boolean shouldIgnoreEncryptionWarning;

    public enum NAMING_TYPE {
        APPEND_AFTER,
        ASIS,
        USE_FROM_REPLICA_INFO
    }

    public enum USE_INSTALLED_VM_AGENTS {
        DISABLED,
        ENABLED
    }

    public enum APP_AWARE_AGENT_MODE {
        DISABLED,
        ENABLED
    }

    public enum TRANSPORTER_TYPE {
        ALL,
        AUTO,
        CUSTOM
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_MODE {
        NONE
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR {
        NONE
    }

    public enum SKIP_UNUSED_BLOCKS {
        DISABLED,
        ENABLED
    }

    public enum SKIP_SWAP_FILES_PARTITIONS {
        DISABLED,
        ENABLED
    }

    public enum TAPE_APPENDING {
        ALWAYS_START_WITH_NEW_TAPE,
        APPEND_PRE_TAPE,
        START_FULL_BACKUP_WITH_NEW_TAPE
    }

    public enum ARCHIVED_LOG_BACKUP_MODE {
        ALWAYS,
        NEVER
    }

    public enum ARCHIVED_LOG_TRUNCATION_MODE {
        ALWAYS,
        NEVER
    }

    public enum BACKUP_FROM_STORAGE_SNAPSHOT_MODE {
        NONE
    }

    public enum RE_IP_MODE {
        ALWAYS,
        NEVER
    }

    public enum NETWORK_MAPPING_MODE {
        ALWAYS,
        NEVER
    }

    public enum VM_VERIFICATION_DELAY_UNIT {
        SECONDS,
        MINUTES
    }

    public enum FREE_SPACE_TYPE {
        GB,
        PERCENT
    }

    public enum LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM {
        GB,
        PERCENT
    }

    public enum JOURNAL_HISTORY_TYPE {
        HOURS,
        DAYS
    }

    public enum JOURNAL_SIZE_TYPE {
        GB,
        PERCENT
    }

    public enum JOURNAL_LIMIT_TYPE {
        HISTORY,
        SIZE
    }

    public enum JOURNAL_MODE {
        OVERWRITE,
        STOP
    }
}
