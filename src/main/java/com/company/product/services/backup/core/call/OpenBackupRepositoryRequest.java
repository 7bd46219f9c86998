package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to add an existing backup repository: its location, credentials, type settings and maintenance settings. Create and update requests extend it.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class OpenBackupRepositoryRequest extends AsyncSupportedRequest {
    private Long transporterId;
    private String name;
    private String description;
    private Boolean preventModification;
    private BackupRepository.TYPE type;
    private BackupRepository.REPOSITORY_TYPE repositoryType;
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
    private BackupRepository.S3_STORAGE_CLASS s3StorageClass;
    private String path;
    private BackupRepository.DEVICE_TYPE deviceType;
    private BackupRepository.CONNECTION_TYPE connectionType;
    private String catalystStoreName;
    private String serverName;
    private String cofcIdentifier;
    private String username;
    private String password;
    private String advancedMountOptions;
    private String volumeType;
    private Long storageSize;
    private Long chunkSize;
    private Boolean autoSize;
    private String encryptionPassword;
    private Long awsAccountId;
    private Long regionId;
    private Long bucketId;
    private Long wasabiAccountId;
    private Long wasabiRegionId;
    private Long wasabiBucketId;
    private Long azureBlobContainerId;
    private BackupRepository.AZURE_BLOB_TYPE azureBlobType;
    private Long backblazeAccountId;
    private Long backblazeBucketId;
    private Long s3CompatibleAccountId;
    private Long s3CompatibleBucketId;
    private Long quObjectAccountId;
    private Long quObjectBucketId;
    private Boolean enforceExplicitFileSystemSync;
    private Boolean runUnderElevatedPrivileges;
    private boolean backupImmutabilitySupport;
    private boolean awaitImportApproval;
    private Boolean enableLocation;
    private Long locationId;
    private Boolean isLocationChanged;
    private List<Long> federatedRepositoryMembers;
    private MaintenanceInfo maintenanceInfo;
}
