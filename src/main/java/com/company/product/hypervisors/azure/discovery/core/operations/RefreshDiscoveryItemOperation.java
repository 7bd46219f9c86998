package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.AzureStateInfo;
import com.company.product.hypervisors.azure.discovery.core.util.AzureComparedContext;
import com.company.product.hypervisors.azure.discovery.core.util.AzureDiscoveryContext;
import com.company.product.hypervisors.azure.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Azure storage account: discovers its blob containers and stores the difference.
 */
@Component("AzureRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Refreshes the account under an exclusive lock. A lock that cannot be taken is no failure
     * when the request says to skip it.
     *
     * @return the failure, or null when the refresh succeeded or was skipped
     */
    public Throwable run(RefreshDiscoveryItemRequest request) {
        LockResult lock = null;
        AzureDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di);
            return null;
        } catch (Throwable t) {
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return null;
            }
            alerter.error(t);
            try {
                markInaccessible(di, t);
            } catch (Throwable t2) {
                alerter.error(t2);
            }
            return t;
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doRefresh(AzureDiscoveryItem item) throws Exception {
        final DateTime startTime = DatetimeUtils.getCurrentDatetime();
        final AzureDiscoveryItem di = gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                AzureDiscoveryItem local = gr.reattach(item);
                local.getStateInfo().setStatus(AzureStateInfo.STATUS.UPDATING).setAlert(null);
                return (T) gr.save(local);
            }
        });
        alerter.l7info(Options.prefixedBy(di), "azure.services.discovery.item.status.change", AzureStateInfo.STATUS.UPDATING);

        AzureDiscoveryContext newContext = DiscoveryUtils.discover(di, hypervisorDiscoveryService, startTime, alerter);

        gr.write(() -> {
            AzureDiscoveryItem local = gr.reattach(di);
            local.setStorageAccountType(di.getStorageAccountType()).setAccessTier(di.getAccessTier());
            List<AzureBlobContainer> stored = gr.getMultipleByAttribute(AzureBlobContainer.class, null, "discoveryItem", local);
            AzureComparedContext compared = DiscoveryUtils.compare(newContext,
                    new AzureDiscoveryContext().setAzureBlobContainers(stored), alerter);
            for (AzureBlobContainer container : compared.getInsertContext().getAzureBlobContainers()) {
                gr.save(container.setDiscoveryItem(local));
            }
            gr.save(compared.getUpdateContext().getAzureBlobContainers());
            // Containers gone from the account stay stored, so repositories in them keep their
            // link, but are marked as not found.
            for (AzureBlobContainer container : compared.getDeleteContext().getAzureBlobContainers()) {
                container.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(container);
            }
            local.applyEditChanges();
            local.getStateInfo().setState(Stateful.STATE.OK).setStatus(AzureStateInfo.STATUS.NONE).setProgress(0)
                    .setChangeStatus(AzureStateInfo.CHANGE_STATUS.NONE);
            local.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(local);
        });
        alerter.clearAlarmsForItem(di);
        alerter.l7info(Options.prefixedBy(di), "azure.services.discovery.item.state.change", Stateful.STATE.OK);
    }

    private void markInaccessible(AzureDiscoveryItem item, Throwable t) throws Exception {
        gr.write(() -> {
            AzureDiscoveryItem local = gr.reattach(item);
            local.getStateInfo().setState(Stateful.STATE.INACCESSIBLE).setStatus(AzureStateInfo.STATUS.NONE).setProgress(0)
                    .setAlert(new Alert(0L, Lang.get("azure.event.di.cannot.refresh.title"), Utils.getDescription(t)));
            gr.save(local);
        });
    }
}
