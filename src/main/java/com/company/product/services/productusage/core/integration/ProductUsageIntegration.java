package com.company.product.services.productusage.core.integration;

import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.StorageDeviceData;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.ProductUsageServiceException;

/**
 * Adds what one hypervisor type contributes to the product usage bundle; obtained through the
 * integration locator by hypervisor type.
 */
public interface ProductUsageIntegration<T extends ProductUsageContext> {

    void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException;

    void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException;

    void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException;

    /**
     * Adds the job to the job information; the context returned is passed with the next job of
     * the type (null with the first).
     */
    T updateJobInfo(JobInfo jobInfo, Job job, @N T context) throws ProductUsageServiceException;

    void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException;

    /**
     * Adds the storage devices of the hypervisor type; a type without storage devices adds none.
     */
    default void updateStorageDeviceData(StorageDeviceData storageDeviceData) throws ProductUsageServiceException {
    }

    /**
     * Whether replication jobs of the type can take their source from backups.
     */
    default boolean supportsReplicationFromBackup() {
        return false;
    }
}
