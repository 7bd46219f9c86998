package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("PhysicalRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractPhysicalDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    /**
     * Refreshes items one at a time in name order and waits for each. Items with pending changes
     * and items assigned to a tenant are skipped. A failure on one item is reported and the loop
     * moves on.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws PhysicalDiscoveryServiceException {
        try {
            Collection<PhysicalDiscoveryItem> diList = gr.getAllSortedByName(PhysicalDiscoveryItem.class);
            for (PhysicalDiscoveryItem di : diList) {
                if (di.getStateInfo().getChangeStatus().hasChanges() || MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                    continue;
                }
                RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                itemRequest
                        .setAsync(false)
                        .setPreferredErrorTarget(request.getPreferredErrorTarget())
                        .setSilent(request.isSilent())
                        .setSkipOnLockFail(request.isSkipOnLockFail());
                try {
                    refreshDiscoveryItemOperation.run(itemRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes the items not assigned to a tenant: all of them on import, otherwise those left
     * updating, e.g. by a restart during their refresh. Errors go to alarms and an item that is
     * locked is skipped.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws PhysicalDiscoveryServiceException {
        try {
            List<PhysicalDiscoveryItem> items = new ArrayList<>();
            for (PhysicalDiscoveryItem di : gr.getAll(PhysicalDiscoveryItem.class)) {
                if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                        || StateInfo.STATUS.getIntermediateStates().contains(di.getStateInfo().getStatus())) {
                    items.add(di);
                }
            }

            for (PhysicalDiscoveryItem di : items) {
                if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                    continue;
                }
                RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                itemRequest
                        .setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                        .setSilent(false)
                        .setSkipOnLockFail(true);
                try {
                    refreshDiscoveryItemOperation.run(itemRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }
}
