/*
 * Refreshes a batch of source items through the hypervisor integration chosen from the first item.
 * Without multitenancy the whole batch goes to that integration. With multitenancy on, items for
 * which MultiTenantUtils.isAssignedVirtualMachine holds are refreshed through their master-tenant
 * counterparts as master system and then reported to the tenant inventory service, while the rest
 * are refreshed directly. Only the first item picks the integration, and for assigned items the
 * class and type, so a batch is expected to hold one kind.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachinesTenantRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class RefreshSourceItemOperation extends AbstractDiscoveryOperation {

    public void refresh(RefreshSourceItemsRequest request) throws HypervisorDiscoveryServiceException {

        // Null or empty batches return before the integration lookup, which needs a sample item.
        if (CollectionUtils.isNullOrEmpty(request.getSourceItems())) {
            // Nothing to do
            return;
        }
        Collection<SourceItem> sourceItems = request.getSourceItems();
        SourceItem sample = sourceItems.iterator().next();
        HypervisorDiscoveryIntegration integration = getIntegration(sample);

        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            refreshForMultitenant(sourceItems, request.getStopListener(), integration);
        } else {
            integration.refresh(sourceItems, request.getStopListener());
        }
    }

    private void refreshForMultitenant(Collection<SourceItem> sourceItems, StopListener stopListener,
            HypervisorDiscoveryIntegration integration) throws HypervisorDiscoveryServiceException {

        // Assigned items are refreshed first, the rest after.
        List<SourceItem> assignedVms = sourceItems.stream().filter(MultiTenantUtils::isAssignedVirtualMachine).collect(Collectors.toList());
        if (CollectionUtils.isNotNullAndNotEmpty(assignedVms)) {
            refreshAssignedItems(stopListener, integration, assignedVms);
        }

        // Uses List.contains, so an item counts as local when no equal element is in assignedVms.
        List<SourceItem> localVms = sourceItems.stream().filter(v -> (!assignedVms.contains(v))).collect(Collectors.toList());
        if (CollectionUtils.isNotNullAndNotEmpty(localVms)) {
            integration.refresh(localVms, stopListener);
        }
    }

    private void refreshAssignedItems(StopListener stopListener, HypervisorDiscoveryIntegration integration,
            Collection<SourceItem> sourceItems) throws HypervisorDiscoveryServiceException {
        // typeInfo and clazz come from the first item only; clazz is resolved through the item's
        // vid and is used to load the master-tenant items.
        SourceItem sample = sourceItems.iterator().next();
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(sample);
        Class clazz = InventoryTypeService.getTypeInfoFromVid(InventoryTypeService.toVid(sample)).getClazz();
        // The tenant identifier is captured before switching to master system, for the later
        // tenant request.
        String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
        List<String> masterVidVms = new ArrayList<>();
        try {
            // First closure, run as master system: turns each item's master-tenant vid into an id,
            // loads those items of clazz, refreshes them and collects their vids.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // prepare list to refresh
                    Long idList[] = sourceItems.stream()
                            .map(vm -> InventoryTypeService.getIdFromVid(((CanAssignToTenant) vm).getMasterTenantVid()))
                            .toArray(Long[]::new);
                    List<SourceItem> list = RefreshSourceItemOperation.this.gr.get(clazz, idList);

                    integration.refresh(list, stopListener);
                    // masterVidVms is filled only here and read by the second closure; if this
                    // step throws, the method stops before the tenant refresh.
                    masterVidVms.addAll(list.stream().map(InventoryTypeService::toVid).collect(Collectors.toList()));

                    return null;
                }
            }.runAsMasterSystem();
        } catch (HypervisorDiscoveryServiceException e) {
            // HypervisorDiscoveryServiceException from the refresh is rethrown as is; anything
            // else is wrapped.
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }

        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Second closure sends the collected master vids, the tenant captured earlier
                    // and the hypervisor type of the first item to refreshVms.
                    RefreshSourceItemOperation.this.tenantInventoryDiscoverService.refreshVms(new RefreshVirtualMachinesTenantRequest()
                            .setMasterVidVms(masterVidVms)
                            .setTenantUuid(tenantUuid)
                            .setHvType(typeInfo.getHvType()));
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            // A failure here is only reported: the master-side refresh has already happened and
            // the method returns normally.
            alerter.error(t);
        }
    }
}
