package com.company.product.services.job.management.core.model;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Objects;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.ElementCollection;
import com.company.product.constants.CommonConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The options of a job. A few options keep, besides the value being edited, the value the last run
 * applied ("Current").
 */
@Entity
@Table(name = "JobOptions")
@Access(AccessType.FIELD)
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class JobOptions implements Identifiable {

    public enum RUN_SETTINGS_TYPE {
        ALWAYS,
        DAY,
        EVERY,
        EVERY2ND,
        EVERY_JOB_RUNS,
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST;

        /** True for the settings that name a day of the week ("every Monday", "first Friday" ...). */
        public boolean requiresDayOfWeek() {
            switch (this) {
                case EVERY:
                case EVERY2ND:
                case FIRST:
                case SECOND:
                case THIRD:
                case FOURTH:
                case LAST:
                    return true;
                default:
                    return false;
            }
        }
    }

    public enum APP_AWARE_AGENT_MODE {
        DISABLED,
        ENABLED
    }

    public enum APP_AWARE_MODE {
        NONE,
        VSS_IGNORE_ERRORS
    }

    public enum ARCHIVED_LOG_BACKUP_MODE {
        ALWAYS,
        NEVER
    }

    public enum ARCHIVED_LOG_TRUNCATION_MODE {
        ALWAYS,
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
        IMMEDIATE,
        LAST_RETRY,
        NEXT_RETRY,
        NONE
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_MODE {
        LAST_RETRY,
        NEXT_RETRY,
        NONE,
        PROPRIETARY
    }

    public enum DIFFERENTIAL_TRACKING_MODE {
        DOUBLE_CHECK,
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
        GB,
        PERCENT
    }

    public enum FULL_BACKUP_MODE {
        ACTIVE,
        SYNTHETIC
    }

    public enum LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM {
        GB,
        PERCENT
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
        HOUR,
        MINUTE
    }

    public enum RECOVERY_TYPE {
        PRODUCTION,
        SYNTHETIC
    }

    public enum RE_IP_MODE {
        ALWAYS,
        NEVER
    }

    public enum SAVEPOINT_RETENTION_MODE {
        EXACT,
        FOREVER,
        RULESET
    }

    public enum SCAN_MALWARE_DETECTION {
        FAIL,
        CONTINUE
    }

    public enum SCAN_TYPE {
        QUICK,
        DEEP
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

    /**
     * LAN is no mode a job is set to: it is the mode a plugin reports it used when it read the
     * disks over the network.
     */
    public enum TRANSPORTER_MODE {
        AUTO,
        HOT_ADD,
        SAN,
        LAN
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
        SECONDS,
        MINUTES
    }

    public enum VM_VERIFICATION_TYPE {
        BOOT_VERIFICATION,
        NONE,
        SCREENSHOT_VERIFICATION
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "jobOptions")
    @ToString.Exclude
    private List<TransporterMapping> transporterMapping;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "realtimeReplicationJobRetention")
    @ToString.Exclude
    private RealtimeReplicationJobRetention realtimeReplicationJobRetention;

    private Long encryptionPasswordId;

    private JobOptions.BACKUP_ENCRYPTION previousBackupEncryptionMode;

    private JobOptions.BACKUP_ENCRYPTION backupEncryptionMode;

    private boolean useBackupEncryption;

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

    @ElementCollection
    @ToString.Exclude
    private List<String> networkMappingVidList;

    private JobOptions.THIN_DISK_MODE thinDiskMode;

    private boolean profilingEnabled;

    private JobOptions.APP_AWARE_MODE applicationAwareMode;

    private JobOptions.APP_AWARE_AGENT_MODE applicationAwareAgentMode;

    private Boolean powerVmsOn;

    private JobOptions.VM_VERIFICATION_TYPE vmVerificationType;

    private Boolean generateMac;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "proxyTransporterHost")
    @ToString.Exclude
    private TransporterHost proxyTransporterHost;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "transporterPool")
    @ToString.Exclude
    private TransporterPool transporterPool;

    private JobOptions.TRANSPORTER_TYPE transporterType;

    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode;

    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode;

    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sourceTransporterHost")
    @ToString.Exclude
    private TransporterHost sourceTransporterHost;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sourceReplacementTransporterHost")
    @ToString.Exclude
    private TransporterHost sourceReplacementTransporterHost;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "targetTransporterHost")
    @ToString.Exclude
    private TransporterHost targetTransporterHost;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "targetReplacementTransporterHost")
    @ToString.Exclude
    private TransporterHost targetReplacementTransporterHost;

    private JobOptions.TRANSPORTER_MODE transporterMode;

    private Long previousEncryptionPasswordId;

    private JobOptions.RUN_SETTINGS_TYPE fullBackupRunSettingsType;

    private Integer fullBackupDayOfWeek;

    private Integer fullBackupEveryJobRuns;

    private JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;

    private Integer foldersPerConcurrentTask;

    private JobOptions.RE_IP_MODE reIpMode;

    @ElementCollection
    @ToString.Exclude
    private List<String> reIpRuleVidList;

    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;

    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;

    private JobOptions.SCRIPT_EXECUTION_MODE preScriptExecutionMode;

    private JobOptions.SCRIPT_EXECUTION_MODE postScriptExecutionMode;

    private String preScriptExecutionPath;

    private String postScriptExecutionPath;

    private Boolean enabledLimitedTransporterLoad;

    private Integer limitedTransporterLoad;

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

    private Boolean enabledMultipleChannelsProcessing;

    private JobOptions.RECOVERY_TYPE recoveryType;

    private Integer channelsPerDisk;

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

    @ElementCollection
    @ToString.Exclude
    private List<String> excludedVid;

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

    private Long preScriptTimeoutInSecs;

    private Long postScriptTimeoutInSecs;

    private JobOptions.SCAN_MALWARE_DETECTION scanMalwareDetection;

    private JobOptions.SCAN_TYPE scanType;

    private Integer scanTimeout;

    private JobOptions.TAPE_APPENDING tapeAppending;

    private USE_INSTALLED_VM_AGENTS useInstalledVmAgents;

    private String vmVerificationTargetVid;

    private Integer vmVerificationRto;

    private Integer vmVerificationDelayInSeconds;

    private Integer vmVerificationLimit;

    private Integer maxTapeDrive;

    private BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode;

    private Integer keepDayCountCurrent;

    private LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType;

    private Integer keepWeekCountCurrent;

    private DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR diffTrackingFallbackBehavior;

    private Boolean enableLimitDataStorageOnSourceHostPerVm;

    private Integer keepMonthCountCurrent;

    private Integer keepYearCountCurrent;

    private Integer keepImmutableCountCurrent;

    private Boolean driverAndToolMode;

    private SCRIPT_TIMEOUT_TYPE preScriptTimeoutType;

    private SCRIPT_TIMEOUT_TYPE postScriptTimeoutType;

    private String vmVerificationStorageVid;

    private Integer fullBackupDayOfMonth;

    private Boolean mapNewSourceItem;

    private JobOptions.ARCHIVED_LOG_BACKUP_MODE archivedLogBackupMode;

    private JobOptions.ARCHIVED_LOG_TRUNCATION_MODE archivedLogTruncationMode;

    private String vmVerificationStoragePath;

    private Integer vmVerificationDelay;

    private VM_VERIFICATION_DELAY_UNIT vmVerificationDelayUnit;

    private Boolean vmVerificationDiscard;

    private Boolean enabledTargetStorageMinimumFreeSpaceCheck;

    private Integer targetStorageMinimumFreeSpace;

    private FREE_SPACE_TYPE targetStorageMinimumFreeSpaceType;

    private String kmsKey;

    /** Whether the archived logs of the database are backed up with it. */
    public boolean isArchivedLogBackupMode() {
        return archivedLogBackupMode != null && archivedLogBackupMode != ARCHIVED_LOG_BACKUP_MODE.NEVER;
    }

    /** Whether the archived logs are truncated after a backup. */
    public boolean isArchivedLogTruncationMode() {
        return archivedLogTruncationMode != null && archivedLogTruncationMode != ARCHIVED_LOG_TRUNCATION_MODE.NEVER;
    }

    public JobOptions.ARCHIVED_LOG_BACKUP_MODE getArchivedLogBackupMode() {
        return archivedLogBackupMode;
    }

    public JobOptions.ARCHIVED_LOG_TRUNCATION_MODE getArchivedLogTruncationMode() {
        return archivedLogTruncationMode;
    }

    /** Whether source items that appear in a container of the job are mapped to a target on their own. */
    public boolean isMapNewSourceItem() {
        return Boolean.TRUE.equals(mapNewSourceItem);
    }

    public Boolean getMapNewSourceItem() {
        return mapNewSourceItem;
    }

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    /**
     * The day of the month of the full backup. 0 stands for the last day of the month; with resolve it
     * is given as that day of the current month.
     */
    public Integer getFullBackupDayOfMonth(boolean resolve) {
        if (resolve && fullBackupDayOfMonth != null && fullBackupDayOfMonth == 0) {
            return DateTime.now().dayOfMonth().getMaximumValue();
        }
        return fullBackupDayOfMonth;
    }

    /**
     * Whether an option that the last run applied has been edited since.
     */
    public boolean hasEditChanges() {
        return !Objects.equals(differentialTrackingMode, differentialTrackingModeCurrent)
                || !Objects.equals(maxSavepointCount, maxSavepointCountCurrent)
                || !Objects.equals(keepDayCount, keepDayCountCurrent)
                || !Objects.equals(keepWeekCount, keepWeekCountCurrent)
                || !Objects.equals(keepMonthCount, keepMonthCountCurrent)
                || !Objects.equals(keepYearCount, keepYearCountCurrent)
                || !Objects.equals(keepImmutableCount, keepImmutableCountCurrent);
    }
}
