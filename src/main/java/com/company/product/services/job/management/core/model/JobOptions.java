package com.company.product.services.job.management.core.model;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobOptions {

    public enum APP_AWARE_AGENT_MODE {
        DISABLED,
        ENABLED
    }

    public enum APP_AWARE_MODE {
        NONE,
        VSS_IGNORE_ERRORS
    }

    public enum ARCHIVED_LOG_BACKUP_MODE {
        NEVER
    }

    public enum ARCHIVED_LOG_TRUNCATION_MODE {
        NEVER
    }

    public enum BACKUP_ENCRYPTION {
        NONE,
        SOURCE_ENCRYPTION,
        TARGET_ENCRYPTION
    }

    public enum BACKUP_FROM_STORAGE_SNAPSHOT_MODE {
        NONE
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR {
        NONE
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_MODE {
        NONE
    }

    public enum DIFFERENTIAL_TRACKING_MODE {
        HYPERVISOR,
        NONE,
        PROPRIETARY
    }

    public enum EBS_VOLUME_MODE {
        AUTO
    }

    public enum ENCRYPTION_MODE {
        NONE
    }

    public enum FREE_SPACE_TYPE {
        
    }

    public enum FULL_BACKUP_MODE {
        ACTIVE,
        SYNTHETIC
    }

    public enum LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM {
        
    }

    public enum LOG_TRUNCATION_MODE {
        NONE
    }

    public enum NAMING_TYPE {
        APPEND_AFTER,
        ASIS,
        USE_FROM_REPLICA_INFO
    }

    public enum NETWORK_ACCELERATION_MODE {
        NONE
    }

    public enum NETWORK_MAPPING_MODE {
        ALWAYS,
        NEVER
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        
    }

    public enum RECOVERY_TYPE {
        PRODUCTION,
        SYNTHETIC
    }

    public enum REPLACEMENT_TRANSPORTER_MODE {
        AUTO,
        MANUAL,
        NONE
    }

    public enum RE_IP_MODE {
        ALWAYS,
        NEVER
    }

    public enum RUN_SETTINGS_TYPE {
        DAY,
        EVERY,
        EVERY_JOB_RUNS,
        FIRST,
        SECOND,
        THIRD
    }

    public enum SAVEPOINT_RETENTION_MODE {
        EXACT,
        FOREVER,
        RULESET
    }

    public enum SCAN_MALWARE_DETECTION {
        
    }

    public enum SCAN_TYPE {
        
    }

    public enum SCRIPT_BEHAVIOR {
        NONE,
        PROCEED
    }

    public enum SCRIPT_ERROR_MODE {
        FAIL,
        NONE
    }

    public enum SCRIPT_EXECUTION_MODE {
        ALWAYS,
        NEVER
    }

    public enum SCRIPT_TIMEOUT_TYPE {
        MINUTE
    }

    public enum SKIP_SWAP_FILES_PARTITIONS {
        DISABLED,
        ENABLED
    }

    public enum SKIP_UNUSED_BLOCKS {
        DISABLED,
        ENABLED
    }

    public enum TAPE_APPENDING {
        ALWAYS_START_WITH_NEW_TAPE,
        APPEND_PRE_TAPE,
        START_FULL_BACKUP_WITH_NEW_TAPE
    }

    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION
    }

    public enum TEMPORARY_VOLUME_TYPE {
        MAGNETIC
    }

    public enum THIN_DISK_MODE {
        AUTO,
        FORCE_THIN
    }

    public enum TRANSPORTER_MODE {
        AUTO,
        HOT_ADD,
        SAN
    }

    public enum TRANSPORTER_TYPE {
        ALL,
        AUTO,
        CUSTOM
    }

    public enum USE_INSTALLED_VM_AGENTS {
        DISABLED,
        ENABLED
    }

    public enum VM_VERIFICATION_DELAY_UNIT {
        
    }

    public enum VM_VERIFICATION_TYPE {
        NONE,
        SCREENSHOT_VERIFICATION
    }

    private Long encryptionPasswordId;

    private JobOptions.BACKUP_ENCRYPTION previousBackupEncryptionMode;

    private JobOptions.BACKUP_ENCRYPTION backupEncryptionMode;

    private Boolean useBackupEncryption;

    private JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode;

    private Integer maxSavepointCount;

    private Integer keepDayCount;

    private Integer keepWeekCount;

    private Integer keepMonthCount;

    private Integer keepYearCount;

    private Integer keepImmutableCount;

    private Boolean copyOneLatestOnly;

    private JobOptions.NAMING_TYPE namingType;

    private JobOptions.NETWORK_MAPPING_MODE networkMappingMode;

    private List<String> networkMappingVidList;

    private JobOptions.THIN_DISK_MODE thinDiskMode;

    private Boolean profilingEnabled;

    private JobOptions.APP_AWARE_MODE applicationAwareMode;

    private JobOptions.APP_AWARE_AGENT_MODE applicationAwareAgentMode;

    private Boolean powerVmsOn;

    private JobOptions.VM_VERIFICATION_TYPE vmVerificationType;

    private Boolean generateMac;

    private TransporterHost proxyTransporterHost;

    private TransporterPool transporterPool;

    private JobOptions.TRANSPORTER_TYPE transporterType;

    private JobOptions.REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode;

    private JobOptions.REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode;

    private JobOptions.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;

    private TransporterHost sourceTransporterHost;

    private TransporterHost sourceReplacementTransporterHost;

    private TransporterHost targetTransporterHost;

    private TransporterHost targetReplacementTransporterHost;

    private List<TransporterMapping> transporterMapping;

    private JobOptions.TRANSPORTER_MODE transporterMode;

    private Boolean archivedLogBackupMode;

    private Boolean archivedLogTruncationMode;

    private Long previousEncryptionPasswordId;

    private JobOptions.RUN_SETTINGS_TYPE fullBackupRunSettingsType;

    private Object fullBackupDayOfWeek;

    private Object fullBackupEveryJobRuns;

    private JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;

    private Object foldersPerConcurrentTask;

    private JobOptions.RE_IP_MODE reIpMode;

    private List<String> reIpRuleVidList;

    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;

    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;

    private JobOptions.SCRIPT_EXECUTION_MODE preScriptExecutionMode;

    private JobOptions.SCRIPT_EXECUTION_MODE postScriptExecutionMode;

    private String preScriptExecutionPath;

    private String postScriptExecutionPath;

    private Boolean enabledLimitedTransporterLoad;

    private Object limitedTransporterLoad;

    private Integer jobPriority;

    private JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode;

    private JobOptions.ENCRYPTION_MODE encryptionMode;

    private JobOptions.SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions;

    private JobOptions.SKIP_UNUSED_BLOCKS skipUnusedBlocks;

    private JobOptions.FULL_BACKUP_MODE fullBackupMode;

    private Boolean runFullOnPreFullFailed;

    private Boolean sendReports;

    private String recipientList;

    private Boolean fileIndexing;

    private Object enabledMultipleChannelsProcessing;

    private JobOptions.RECOVERY_TYPE recoveryType;

    private Object channelsPerDisk;

    private JobOptions.SCRIPT_BEHAVIOR preScriptBehavior;

    private JobOptions.SCRIPT_BEHAVIOR postScriptBehavior;

    private JobOptions.SCRIPT_ERROR_MODE preScriptErrorMode;

    private JobOptions.SCRIPT_ERROR_MODE postScriptErrorMode;

    private JobOptions.EBS_VOLUME_MODE ebsVolumeMode;

    private JobOptions.TEMPORARY_VOLUME_TYPE temporaryVolumeType;

    private JobOptions.LOG_TRUNCATION_MODE exchangeLogTruncationMode;

    private JobOptions.LOG_TRUNCATION_MODE sqlLogTruncationMode;

    private JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    private JobOptions.TARGET_LOCATION_TYPE targetLocationType;

    private Boolean powerSourceVmsOff;

    private Integer recoveryTimeObjective;

    private Long scanServerId;

    private Integer maxSavepointCountCurrent;

    private JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingModeCurrent;

    private Boolean fileSystemStructure;

    private Boolean removeJournalDisks;

    private List<String> excludedVid;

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

    private Integer limitDataStorageOnSourceHostPerVmValue;

    private RealtimeReplicationJobRetention realtimeReplicationJobRetention;

    private Long preScriptTimeoutInSecs;

    private Long postScriptTimeoutInSecs;

    private JobOptions.SCAN_MALWARE_DETECTION scanMalwareDetection;

    private JobOptions.SCAN_TYPE scanType;

    private Integer scanTimeout;

    private JobOptions.TAPE_APPENDING tapeAppending;
}
