/*
 * Runs the single-item refresh operation synchronously over many VME discovery items. run walks
 * every item sorted by name and skips items with changes or assigned to a tenant. It passes the
 * caller's error target, silent and skip-on-lock-fail options to each refresh.
 * refreshOrphanedDiscoveryItems chooses all items or only those in intermediate statuses by
 * reason, and refreshes the unassigned ones with fixed options. A failure on one item is sent to
 * the alerter and the loop continues; only failures outside the per-item call become
 * VmeDiscoveryServiceException.
 */
package com.company.product.hypervisors.vme.discovery.core.operations;

import com.company.product.hypervisors.vme.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.services.VmeDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmeRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractVmeDiscoveryOperation {

    /**
     * One delegate instance handles every item; each call gets its own request built below.
     */
    @Autowired private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired private VmeDiscoveryItemService vmeDiscoveryItemService;

    public void run(
            RefreshAllDiscoveryItemsRequest request)
            throws VmeDiscoveryServiceException {

        try {
            Collection<VmeDiscoveryItem> diList = gr.getAllSortedByName(VmeDiscoveryItem.class);
            for (VmeDiscoveryItem di : diList) {
                // Both conditions must hold, so an unassigned item that has changes is still
                // skipped.
                if (!di.getStateInfo().getChangeStatus().hasChanges()
                        && !MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                    RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest()
                            .setDiscoveryItem(di);
                    // Async is turned off, so each item finishes before the next one starts, in
                    // name order.
                    itemRequest
                            .setAsync(false)
                            .setPreferredErrorTarget(request.getPreferredErrorTarget())
                            .setSilent(request.isSilent())
                            .setSkipOnLockFail(request.isSkipOnLockFail());
                    try {
                        refreshDiscoveryItemOperation.run(itemRequest);
                    } catch (Throwable t) {
                        // Reporting and swallowing here keeps one failing item from stopping the
                        // refresh of the rest.
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            throw new VmeDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes discovery items not assigned to a tenant: all of them on import,
     * otherwise those stuck in intermediate statuses.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws VmeDiscoveryServiceException {
        try {
            // Only IMPORT selects every item; any other reason, null included since equals is
            // called on the constant, selects intermediate-status items.
            Collection<VmeDiscoveryItem> items = MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                    ? gr.getAll(VmeDiscoveryItem.class)
                    : vmeDiscoveryItemService.getInIntermediateStatuses();

            for (VmeDiscoveryItem di : items) {
                // Unlike run, the change status is not checked here, so items with pending changes
                // are refreshed too.
                if (MultiTenantUtils.isAssignedDiscoveryItem(di)) {
                    continue;
                }

                RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // The options are fixed rather than taken from a request: errors go to ALARM,
                // silent is off and the skip-on-lock-fail flag is set.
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
            throw new VmeDiscoveryServiceException(t);
        }
    }
}
