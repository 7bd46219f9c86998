package com.company.product.api.services.inventory.model;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.ResourceConstants;

import lombok.Getter;

@Getter
public class BackupRepositoryNodeDto extends InventoryNodeImpl {

    private final Long freeSpace;
    private final Long capacity;
    private final Long backupCount;
    private final String transporterVid;
    private final BackupRepositoryDto.DATA_STORAGE_TYPE dataStorageType;
    private final Boolean attached;
    private final String state;
    private final BackupRepositoryDto.TYPE repositoryType;
    private final String masterTenantVid;
    private final boolean immutableObjectLockSupported;
    private final Boolean encryption;
    private final boolean federatedRepository;
    private final BackupRepositoryDto.AZURE_BLOB_TYPE azureBlobType;
    private final boolean transporterHasSaasCapability;
    private final TransporterHostDto.DIRECT_CONNECT_TYPE directConnectType;
    private final Boolean backupImmutabilitySupport;
    private final String masterLocationName;
    private final int totalJobRepository;
    private final BackupRepositoryDto.S3_STORAGE_CLASS s3StorageClass;

    public BackupRepositoryNodeDto(final Long freeSpace, final Long capacity, final Long backupCount,
                                   final String transporterVid, final BackupRepositoryDto.DATA_STORAGE_TYPE dataStorageType,
                                   final Boolean attached, final String state, final BackupRepositoryDto.TYPE repositoryType,
                                   final String masterTenantVid, final boolean immutableObjectLockSupported,
                                   final Boolean encryption, final boolean federatedRepository,
                                   final BackupRepositoryDto.AZURE_BLOB_TYPE azureBlobType,
                                   final boolean transporterHasSaasCapability,
                                   final TransporterHostDto.DIRECT_CONNECT_TYPE directConnectType,
                                   final Boolean backupImmutabilitySupport, final String masterLocationName,
                                   final int totalJobRepository, final BackupRepositoryDto.S3_STORAGE_CLASS s3StorageClass) {
        super(ResourceConstants.TYPE.BACKUP_REPOSITORY.toString());
        this.freeSpace = freeSpace;
        this.capacity = capacity;
        this.backupCount = backupCount;
        this.transporterVid = transporterVid;
        this.dataStorageType = dataStorageType;
        this.attached = attached;
        this.state = state;
        this.repositoryType = repositoryType;
        this.masterTenantVid = masterTenantVid;
        this.immutableObjectLockSupported = immutableObjectLockSupported;
        this.encryption = encryption;
        this.federatedRepository = federatedRepository;
        this.azureBlobType = azureBlobType;
        this.transporterHasSaasCapability = transporterHasSaasCapability;
        this.directConnectType = directConnectType;
        this.backupImmutabilitySupport = backupImmutabilitySupport;
        this.masterLocationName = masterLocationName;
        this.totalJobRepository = totalJobRepository;
        this.s3StorageClass = s3StorageClass;
    }
}
