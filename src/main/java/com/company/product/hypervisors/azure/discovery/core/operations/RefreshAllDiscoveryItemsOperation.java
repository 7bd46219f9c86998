package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.AzureStateInfo;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Azure storage account, or those a restart interrupted.
 */
@Component("AzureRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    /**
     * Refreshes every account without unapplied changes; a failing account does not stop the
     * others.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) {
        for (AzureDiscoveryItem di : gr.getAll(AzureDiscoveryItem.class)) {
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }
            RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            discoveryRequest.setAsync(false)
                    .setPreferredErrorTarget(request.getPreferredErrorTarget())
                    .setSilent(request.isSilent())
                    .setSkipOnLockFail(request.isSkipOnLockFail());
            refreshDiscoveryItemOperation.run(discoveryRequest);
        }
    }

    /**
     * Refreshes the accounts left in an intermediate status by a restart, or every account on
     * import.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AzureDiscoveryServiceException {
        try {
            Collection<AzureDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(AzureDiscoveryItem.class)
                    : gr.getMultipleByAttribute(AzureDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                            "stateInfo.status", AzureStateInfo.STATUS.getIntermediateStates());
            for (AzureDiscoveryItem di : items) {
                RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                discoveryRequest.setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                refreshDiscoveryItemOperation.run(discoveryRequest);
            }
        } catch (Throwable t) {
            throw new AzureDiscoveryServiceException(t);
        }
    }
}
