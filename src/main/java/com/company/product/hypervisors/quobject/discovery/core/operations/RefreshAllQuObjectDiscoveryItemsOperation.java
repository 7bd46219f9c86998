package com.company.product.hypervisors.quobject.discovery.core.operations;

import com.company.product.hypervisors.quobject.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.quobject.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.quobject.discovery.core.exception.QuObjectDiscoveryServiceException;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;
import com.company.product.hypervisors.quobject.discovery.core.services.QuObjectDiscoveryItemService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RefreshAllQuObjectDiscoveryItemsOperation extends AbstractQuObjectDiscoveryOperation {

  @Autowired
  private RefreshQuObjectDiscoveryItemOperation refreshDiscoveryItemOperation;

  @Autowired
  private QuObjectDiscoveryItemService quObjectDiscoveryItemService;

  /**
   * Every failure is wrapped in QuObjectDiscoveryServiceException.
   */
  public void run(RefreshAllDiscoveryItemsRequest request) throws QuObjectDiscoveryServiceException {
    try {
      doRefreshAll(request);
    } catch (Throwable t) {
      throw new QuObjectDiscoveryServiceException(t);
    }
  }

  /**
   * Iterates through orphaned discovery items (items that were interrupted by service restart), or through all items
   * on import.
   *
   * <p>
   * Orphaned items are those that were under discovery (refresh) while service had been closed (or restarted). Such items
   * remain in one of the intermediate status values. The discovery is triggered for each of these items.
   *
   * @param reason Reason why this operation is executed. On import, all items are refreshed.
   *
   * @throws QuObjectDiscoveryServiceException in case of general failure during the operation
   */
  public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws QuObjectDiscoveryServiceException {
    try {

      // Get the items to refresh
      Collection<QuObjectDiscoveryItem> items;
      // On IMPORT every item is refreshed, whatever its status. Otherwise only items still in an
      // intermediate status are refreshed.
      if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)) {
        items = gr.getAll(QuObjectDiscoveryItem.class);
      } else {
        items = quObjectDiscoveryItemService.getInIntermediateStatuses();
      }
      for (QuObjectDiscoveryItem di : items) {
        RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
        // Runs synchronously, sends errors to an alarm and is set to skip on lock failure.
        discoveryRequest.setAsync(false)
            .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
            .setSilent(false)
            .setSkipOnLockFail(true);
        // A failing item is logged and the loop moves on to the rest.
        try {
          refreshDiscoveryItemOperation.run(discoveryRequest);
        } catch (Throwable t) {
          alerter.error(t);
        }
      }
    } catch (Throwable t) {
      throw new QuObjectDiscoveryServiceException(t);
    }
  }

  /**
   * Refreshes all discovery items except those with unapplied changes.
   */
  private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
    // Unlike the orphan refresh, this skips items with a pending create or change. The caller's
    // error target, silence and lock-skip settings are passed on, and items run one after another.
    Collection<QuObjectDiscoveryItem> diList = gr.getAll(QuObjectDiscoveryItem.class);
    for (QuObjectDiscoveryItem di : diList) {
      if (di.getStateInfo().getChangeStatus().hasChanges()) {
        continue;
      }

      RefreshDiscoveryItemRequest discoveryRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
      discoveryRequest.setAsync(false)
          .setPreferredErrorTarget(request.getPreferredErrorTarget())
          .setSilent(request.isSilent())
          .setSkipOnLockFail(request.isSkipOnLockFail());
      try {
        refreshDiscoveryItemOperation.run(discoveryRequest);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }
}
