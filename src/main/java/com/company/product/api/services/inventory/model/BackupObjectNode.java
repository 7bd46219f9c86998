package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectNode extends InventoryNodeImpl {

    private boolean hasRootDisk;
    private String storageVid;
    private ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType;
    private ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON disabledReason;
    private String repositoryName;
    private String sourceType;
    private boolean hasImmutableSavepoint;
    private boolean hasPendingRemovalSavepoint;
    private boolean hasInvalidEncryptedSavepoint;
    private boolean allSavepointsEncrypted;
    private boolean hasEncryptedSavepoint;
    private boolean latestSavepointEncrypted;
    private int savepointCount;
    private Boolean isChild;
    private String uuid;
    private String childBackupObjectUuids;
    private Boolean isVmTemplate;
    private String jobName;
    private String jobUuid;
    private ApiConstants.ARCH cpuArchitecture;
    private String os;
    private BackupObjectExtendedNodeInfo extendedInfo;

    public BackupObjectNode() {
        super(ResourceConstants.TYPE.BACKUP_OBJECT.toString());
    }
}
