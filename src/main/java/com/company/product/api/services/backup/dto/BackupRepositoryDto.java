package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.location.dto.LocationDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backup repository, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryDto {

    private ACTION action;
    private boolean enableLocation;
    private LocationDto locationDto;
    private String transporterVid;
    private Long transporterId;
    private Long id;
    private TYPE type;
    private List<Long> federatedRepositoryMembers;
    private String vid;
    private String name;
    private String path;
    private Boolean maintenanceInterrupted;
    private boolean deleteAndRecreateOnAttach;
    private ScheduleDto attachSchedule;
    private ScheduleDto detachSchedule;
    private boolean useDetachSchedule;
    private boolean consolidationOverrideJobs;
    private ScheduleDto consolidationSchedule;
    private boolean useConsolidationSchedule;
    private boolean verificationOverrideJobs;
    private ScheduleDto verificationSchedule;
    private boolean useVerificationSchedule;
    private boolean selfHealOverrideJobs;
    private ScheduleDto selfHealSchedule;
    private boolean useSelfHealSchedule;
    private boolean selfHeal;
    private REPOSITORY_TYPE repositoryType;
    private Boolean encryption;
    private String encryptionPassword;
    private String password;
    private String volumeType;
    private Long chunkSize;
    private Long storageSize;
    private Boolean autoSize;
    private Long bucketId;
    private Long regionId;
    private Long awsAccountId;
    private ApiConstants.COMPRESSION compression;
    private Boolean isStoreInSeparateFile;
    private String advancedMountOptions;
    private String username;
    private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE,Boolean> transporterCaps;
    private ApiConstants.STATE transporterState;
    private String transporterName;
    private long backupCount;
    private boolean wasDiscoveredOnce;
    private boolean wasEdited;
    private boolean importApprovalPending;
    private boolean importIsPending;
    private boolean createIsPending;
    private Boolean licensed;
    private Boolean consistent;
    private Boolean isAccessible;
    private Boolean attached;
    private long consumed;
    private long allocated;
    private long free;
    private long size;
    private String description;
    private DATA_STORAGE_TYPE dataStorageType;
    private CHANGE_STATUS changeStatus;
    private STATUS status;
    private ApiConstants.STATE state;
    private String federatedRepositoryName;
    private FEDERATED_REPOSITORY_STATE federatedRepositoryState;
    private Long wasabiAccountId;
    private Long azureAccountId;
    private Long backblazeAccountId;
    private Long s3CompatibleAccountId;
    private String quObjectBucketName;
    private Long quObjectBucketId;
    private String quObjectRegionName;
    private String quObjectAccountName;
    private Long quObjectAccountId;
    private boolean backupImmutabilitySupport;
    private String catalystStoreName;
    private String cofcIdentifier;
    private String serverName;
    private CONNECTION_TYPE connectionType;
    private DEVICE_TYPE deviceType;
    private boolean hasBackupOnSeveralMembers;
    private boolean hasLocalTenantMember;
    private List<String> transporterNames;
    private List<String> transporterVids;
    private int totalAvailableMember;
    private long availableFree;
    private Boolean preventModification;
    private Integer progress;
    private String alertDescription;
    private String alertTitle;
    private Long alertErrorCode;
    private String lockHolderText;
    private String lockHolderTransporterName;
    private boolean lockTakeoverOffered;
    private boolean federatedMemberLockUnavailable;
    private String federatedMemberLockInitiator;
    private String federatedMemberLockActivity;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean lockedExclusive;
    private boolean lockedShared;
    private Collection<ApiConstants.LOCK_REASON> transporterLockedReasons;
    private boolean transporterLockedExclusive;
    private long operationStartRelative;
    private DateTime operationStart;
    private String localTenantVid;
    private String localTenantName;
    private List<String> transporterAssignedTenantVids;
    private String masterTenantVid;
    private boolean runUnderElevatedPrivileges;
    private boolean hasImmutableSavepoint;
    private boolean objectLockSupported;
    private List<FiJobRepositoryMemberStatsDto> fiJobRepositoryMemberStatsDto;
    private boolean hasSelfBackup;
    private boolean supportFederatedRepository;
    private boolean hasJobUseImmutable;
    private Boolean importStorageClassNotMatch;
    private Map<ApiConstants.HvType,Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE,Long>> hvTypeBackupHasRootDiskCount;
    private Map<ApiConstants.HvType,Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE,Long>> hvTypeBackupCount;
    private Long wasabiBucketId;
    private Long azureBlobContainerId;
    private Long backblazeBucketId;
    private Long s3CompatibleBucketId;
    private S3_STORAGE_CLASS s3StorageClass;
    private Long wasabiRegionId;
    private boolean enforceExplicitFileSystemSync;
    private boolean locationChanged;
    private Boolean deduplication;
    private InventoryNode[] blockingItems;
    private AZURE_BLOB_TYPE azureBlobType;
    private Integer compressionRatio;
    private Integer deduplicationRatio;
    private Long federatedRepositoryId;
    private Long logicalSize;
    private String awsAccountName;
    private String regionName;
    private String bucketName;
    private String wasabiAccountName;
    private String wasabiRegionName;
    private String wasabiBucketName;
    private String azureAccountName;
    private AZURE_ACCESS_TIER azureAccessTier;
    private String backblazeAccountName;
    private String backblazeRegionName;
    private String backblazeBucketName;
    private String s3CompatibleAccountName;
    private String s3CompatibleRegionName;
    private String s3CompatibleBucketName;

    public enum ACTION {
        ADD,
        DELETE
    }

    public enum AZURE_ACCESS_TIER {
        HOT,
        COOL,
        COLD,
        PREMIUM
    }

    public enum AZURE_BLOB_TYPE {
        BLOCK_BLOB,
        PAGE_BLOB
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        IMPORT_PENDING,
        RECREATE_PENDING
    }

    public enum CONNECTION_TYPE {
        FIBRE_CHANNEL,
        IP
    }

    public enum DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL,
        INCREMENTAL_WITH_FULL_BACKUPS,
        SAAS_REPOSITORY
    }

    public enum DEVICE_TYPE {
        DELL_EMC,
        HPE,
        NEC_HYDRASTOR
    }

    public enum FEDERATED_REPOSITORY_STATE {
        NONE,
        LOCKED
    }

    public enum REPOSITORY_TYPE {
        NORMAL,
        FEDERATED,
        FI_JOB_FEDERATED
    }

    public enum S3_STORAGE_CLASS {
        STANDARD,
        STANDARD_INFREQUENT_ACCESS,
        ONE_ZONE_INFREQUENT_ACCESS
    }

    public enum STATUS {
        NONE,
        UPDATING,
        SELF_HEALING,
        SPACE_RECLAIM,
        VERIFY_BACKUPS,
        STOPPING_SELF_HEALING,
        STOPPING_SPACE_RECLAIM,
        STOPPING_VERIFY_BACKUPS,
        REPAIRING,
        MIGRATING
    }

    public enum TYPE {
        SHARE,
        LOCAL,
        NFS_SHARE,
        AMAZON_EBS,
        AMAZON_S3,
        SAAS,
        DEDUPLICATION_APPLIANCE,
        WASABI,
        AZURE_BLOB,
        BACKBLAZE,
        S3_COMPATIBLE,
        FEDERATED,
        QUOBJECT
    }
}
