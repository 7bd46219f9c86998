package com.company.product.hypervisors.vmware.discovery.core.operations;

/**
 * An integration that keeps mappings to VMware datastores (such as storage snapshot device
 * mappings) and drops those of datastores that a refresh removes.
 */
public interface DatastoreMappingRemoveOperation {

    /**
     * Removes the mappings of the datastores with these ids.
     */
    void removeByDatastoreIds(java.util.List<Long> datastoreIds);
}
