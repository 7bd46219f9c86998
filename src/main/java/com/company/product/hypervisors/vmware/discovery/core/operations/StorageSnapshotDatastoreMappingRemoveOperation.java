package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The storage snapshot device mappings of VMware datastores. Jobs offer no mode of backing up from
 * storage snapshots, so the storage snapshot integration maps no datastore to a storage device and a
 * datastore that a refresh removes leaves no mapping behind; its removal is only logged.
 */
@Component
public class StorageSnapshotDatastoreMappingRemoveOperation implements DatastoreMappingRemoveOperation {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Override
    public void removeByDatastoreIds(List<Long> datastoreIds) {
        alerter.debug("No storage snapshot mode is offered; the datastores {0} have no storage device mapping to remove", datastoreIds);
    }
}
