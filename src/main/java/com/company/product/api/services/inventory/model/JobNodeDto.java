package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.ResourceConstants;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobNodeDto extends InventoryNodeImpl {

    private String status;
    private boolean hasJobObjects;
    private boolean locked;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private boolean replicationFromBackup;
    private boolean running;
    private Boolean licensed;
    private boolean hasAzurePageBlobRepository;
    private boolean hasSaaSRepository;
    private boolean usedBackupEncryption;

    public JobNodeDto(final String status, final boolean hasJobObjects, final boolean locked,
                      final Collection<ApiConstants.LOCK_REASON> lockReasons,
                      final ApiConstants.TARGET_STORAGE_TYPE targetStorageType, final boolean replicationFromBackup,
                      final boolean running, final Boolean licensed, final boolean hasAzurePageBlobRepository,
                      final boolean hasSaaSRepository, final boolean usedBackupEncryption) {
        super(ResourceConstants.TYPE.JOB.toString());
        this.status = status;
        this.hasJobObjects = hasJobObjects;
        this.locked = locked;
        this.lockReasons = lockReasons;
        this.targetStorageType = targetStorageType;
        this.replicationFromBackup = replicationFromBackup;
        this.running = running;
        this.licensed = licensed;
        this.hasAzurePageBlobRepository = hasAzurePageBlobRepository;
        this.hasSaaSRepository = hasSaaSRepository;
        this.usedBackupEncryption = usedBackupEncryption;
    }
}
