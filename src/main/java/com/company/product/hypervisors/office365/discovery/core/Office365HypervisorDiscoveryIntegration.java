package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.AbstractInventoryOnlyHypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The hypervisor discovery integration of Microsoft 365: refreshes and removes Microsoft 365 accounts
 * through the Microsoft 365 discovery service and its remove operation. The items of an account
 * (mailboxes, OneDrives, sites, teams) are refreshed with their account, once per account. An
 * account has no hosts, VMs, storages or transporters of its own.
 */
@Component
public class Office365HypervisorDiscoveryIntegration extends AbstractInventoryOnlyHypervisorDiscoveryIntegration {

    @Autowired
    @Lazy
    private Office365DiscoveryService office365DiscoveryService;
    @Autowired
    @Lazy
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> office365DiscoveryService.refresh(
                request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem((Office365DiscoveryItem) request.getDiscoveryItem())));
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        run(() -> office365DiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest())));
    }

    /**
     * Each account of the items is refreshed once, in the order its first item comes; a stop ends
     * the refresh before the next account.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        run(() -> {
            Map<Long, Office365DiscoveryItem> accounts = new LinkedHashMap<>();
            gr.read(() -> {
                for (SourceItem item : sourceItems) {
                    if (!(item instanceof DiscoveryItemAware)) {
                        throw new FeatureNotSupportedException();
                    }
                    Office365DiscoveryItem di = ((DiscoveryItemAware<Office365DiscoveryItem>) gr.reattach(item)).getDiscoveryItem();
                    accounts.putIfAbsent(di.getId(), di);
                }
            });
            for (Office365DiscoveryItem di : accounts.values()) {
                if (stopListener != null && stopListener.isStopped()) {
                    return;
                }
                office365DiscoveryService.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
            }
        });
    }

    /**
     * Microsoft 365 items never run.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(request.getDiscoveryItem());
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        refreshOrphaned(reason, Office365DiscoveryItem.class,
                () -> gr.getMultipleByAttribute(Office365DiscoveryItem.class, Restriction.withAlias("stateInfo"),
                        "stateInfo.status", StateInfo.STATUS.getIntermediateStates()),
                di -> office365DiscoveryService.refresh(orphanedRefreshRequest(new RefreshDiscoveryItemRequest().setDiscoveryItem(di))));
    }

    /**
     * Microsoft 365 has no hosts; support information lists none.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    /**
     * A Microsoft 365 item lives in its tenant, on no host: its plugin jobs are cleaned up without
     * host information.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }
}
