package com.company.product.services.storagesnapshot.integration;

import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Storage snapshot support of every hypervisor type. Jobs offer no mode of backing up from storage
 * snapshots besides {@link JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE#NONE}, so no job or
 * object can be backed up from one and no storage of a discovery item is mapped to a storage
 * device.
 */
@Component
public class DefaultStorageSnapshotServiceIntegration implements StorageSnapshotServiceIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Override
    public void scanMapping(DiscoveryItem discoveryItem) {
        alerter.debug("No storage snapshot mode is offered; the storages of {0} are not mapped to storage devices", discoveryItem.getName());
    }

    @Override
    public void removeMapping(DiscoveryItem discoveryItem) {
        alerter.debug("No storage snapshot mode is offered; {0} has no storage device mapping to remove", discoveryItem.getName());
    }

    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(Job job, SourceObject sourceObject) {
        return new GetSupportedStorageSnapshotResponse(false);
    }
}
