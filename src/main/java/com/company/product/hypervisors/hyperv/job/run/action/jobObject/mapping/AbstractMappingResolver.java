package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractTargetStorageMappingResolver;

/**
 * Base resolver for Hyper-V mappings. A Hyper-V target storage is a path (folder) on the target
 * host: disks and the VM configuration go to the folder of the job object's target storage unless
 * a disk has its own mapping. Networks are virtual switches, named by their instance id.
 */
public abstract class AbstractMappingResolver extends AbstractTargetStorageMappingResolver {

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        return ((Network) network).getUuid();
    }

    /**
     * The folder of the path.
     */
    @Override
    protected String resolveTargetStorage(Object storage) {
        if (storage instanceof Path) {
            return ((Path) storage).getName();
        }
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
