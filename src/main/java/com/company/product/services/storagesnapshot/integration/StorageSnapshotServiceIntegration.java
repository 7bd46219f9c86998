package com.company.product.services.storagesnapshot.integration;

import com.company.product.services.core.annotations.N;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;

/**
 * Storage snapshot support of one hypervisor type; obtained through the integration locator by
 * hypervisor type.
 */
public interface StorageSnapshotServiceIntegration {

    /**
     * Maps the storages of the discovery item to the storage devices that can snapshot them.
     */
    void scanMapping(DiscoveryItem discoveryItem) throws Exception;

    /**
     * Forgets the mapping of the discovery item's storages.
     */
    void removeMapping(DiscoveryItem discoveryItem) throws Exception;

    /**
     * Whether the job, or only the given object of it, can be backed up from storage snapshots.
     */
    GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(Job job, @N SourceObject sourceObject);
}
