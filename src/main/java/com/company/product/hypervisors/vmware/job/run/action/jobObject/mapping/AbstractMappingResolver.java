package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractTargetStorageMappingResolver;

/**
 * Base resolver for VMware mappings. A VMware target storage is a datastore, named to the plugin
 * by its MOR id; a datastore cluster stands for its accessible datastore with the most free space.
 * Networks are port groups, named by their MOR id.
 */
public abstract class AbstractMappingResolver extends AbstractTargetStorageMappingResolver {

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        return ((Network) network).getMorId();
    }

    /**
     * The MOR id of the datastore; for a datastore cluster, that of its best datastore, or null.
     */
    @Override
    protected String resolveTargetStorage(Object storage) {
        if (storage instanceof Datastore) {
            return ((Datastore) storage).getMorId();
        }
        if (storage instanceof DatastoreCluster) {
            Datastore best = null;
            for (Datastore datastore : gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster", storage)) {
                if (datastore.isAccessible() && (best == null || datastore.getFreeSpace() > best.getFreeSpace())) {
                    best = datastore;
                }
            }
            return best == null ? null : best.getMorId();
        }
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
