package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.stereotype.Component;

/**
 * Removes a NAS discovery item and the file shares stored under it.
 */
@Component("NasRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NasDiscoveryItem> {

    @Override
    protected void removeDiscoveryItemContents(NasDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            for (NasFileShare fileShare : gr.getMultipleByAttribute(NasFileShare.class, null, "discoveryItem", di)) {
                gr.remove(fileShare);
            }
        } catch (Throwable e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }
}
