/*
 * Exposes VME discovery items over the remoting API. Read calls need the view permission; create,
 * update and rollback need the manage permission and the VME-creation license property. Reads load
 * items through the resolver and convert them to DTOs with the inventory collector registered for
 * VME. Writes build core service requests from the incoming DTOs and pass them to
 * VmeDiscoveryService. After a create, or after an update that produced changes, an async refresh
 * is requested with ALERT as the preferred error target. The public methods wrap failures in
 * VmeDiscoveryException.
 */
package com.company.product.hypervisors.vme.discovery.facade;

import com.company.product.api.hypervisors.vme.discovery.VmeDiscovery;
import com.company.product.api.hypervisors.vme.discovery.VmeDiscoveryException;
import com.company.product.api.hypervisors.vme.discovery.dto.CreateVmeDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vme.discovery.dto.GetVmeDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.vme.discovery.dto.UpdateVmeDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vme.discovery.dto.VmeDiscoveryItemDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vme.discovery.core.VmeDiscoveryService;
import com.company.product.hypervisors.vme.discovery.core.call.CreateVmeDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.call.UpdateVmeDiscoveryItemRequest;
import com.company.product.hypervisors.vme.discovery.core.exception.VmeDiscoveryServiceException;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.services.VmeDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(VmeDiscovery.class)
public class VmeDiscoveryFacade implements VmeDiscovery {

    @Autowired
    private VmeDiscoveryService vmeDiscoveryService;

    @Autowired
    private VmeDiscoveryItemService vmeDiscoveryItemService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_VME_DI")
    @Transactional(readOnly = true)
    @Override
    public GetVmeDiscoveryItemStatesResponseDto getDiscoveryItems() throws VmeDiscoveryException {
        try {
            // Each item the resolver returns is converted in turn; if there are no items, the
            // response carries an empty list.
            List<VmeDiscoveryItem> items = gr.getAll(VmeDiscoveryItem.class);
            List<VmeDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            InventoryCollector collector = getVmeInventoryCollector();
            for (VmeDiscoveryItem item : items) {
                // The cast relies on the VME collector producing a VmeDiscoveryItemDto for every
                // VME item.
                dtoList.add((VmeDiscoveryItemDto) collector.convertToDIDto(item));
            }
            return new GetVmeDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new VmeDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_VME_DI")
    @Transactional(readOnly = true)
    @Override
    public VmeDiscoveryItemDto getDiscoveryItem(Long id) throws VmeDiscoveryException {
        try {
            // Passing false skips the prevent-modification check, so locked items can still be
            // read.
            VmeDiscoveryItem di = getDi(id, false);
            return (VmeDiscoveryItemDto) getVmeInventoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new VmeDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_VME_DI")
    @Override
    public void updateLastViewed(Long id) throws VmeDiscoveryException {
        try {
            // Only Exception is caught here, unlike the other methods, which catch Throwable;
            // Errors therefore pass through unwrapped.
            vmeDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new VmeDiscoveryException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_VME_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VME, value = true)
    @Override
    public Long create(CreateVmeDiscoveryItemRequestDto request) throws VmeDiscoveryException {
        try {
            CreateVmeDiscoveryItemRequest serviceRequest = new CreateVmeDiscoveryItemRequest()
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort())
                    .setProxyTransporterVid(request.getProxyTransporterVid());
            // The refresh below works on the item returned by the service, and that item's id is
            // what the caller receives.
            VmeDiscoveryItem di = vmeDiscoveryService.create(serviceRequest);
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new VmeDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_VME_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VME, value = true)
    @Override
    public void update(UpdateVmeDiscoveryItemRequestDto request) throws VmeDiscoveryException {
        try {
            VmeDiscoveryItem di = getDi(request.getVid(), true);
            // Read from the item before the update, because di is replaced by the service's
            // result. An item that was waiting for confirmation is refreshed even when the update
            // reports no changes.
            boolean confirmToProceed = Boolean.TRUE.equals(di.getConfirmToProceed());
            // Putting the constant first means a null password does not throw here.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                // special case: password remains as is
                request.setPassword(null);
            }
            UpdateVmeDiscoveryItemRequest serviceRequest = new UpdateVmeDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setConfirmed(request.getConfirmed())
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort())
                    .setProxyTransporterVid(request.getProxyTransporterVid());
            // From here on, di is the item returned by the service, and its change status decides
            // whether a refresh is requested.
            di = vmeDiscoveryService.update(serviceRequest);
            if (di.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new VmeDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_VME_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VME, value = true)
    @Override
    public void rollback(String vid) throws VmeDiscoveryException {
        try {
            // Passing true applies the prevent-modification check, so a locked item cannot be
            // rolled back, just as it cannot be updated.
            VmeDiscoveryItem di = getDi(vid, true);
            vmeDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new VmeDiscoveryException(t);
        }
    }

    private VmeDiscoveryItem getDi(Long id, boolean checkPreventModification) throws VmeDiscoveryException {
        // Builds the vid from the VME manager type and the numeric id, so numeric ids go through
        // the same type, existence and lock checks as string vids.
        return getDi(InventoryTypeService.toVid(VmeConstants.TYPE.VME_MANAGER, id), checkPreventModification);
    }


    private VmeDiscoveryItem getDi(String vid, boolean checkPreventModification) throws VmeDiscoveryException {
        try {
            // Rejects vids of other inventory types before any lookup is made.
            if (!InventoryUtils.is(VmeConstants.TYPE.VME_MANAGER, vid)) {
                throw new VmeDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            VmeDiscoveryItem di = (VmeDiscoveryItem) InventoryUtils.get(gr, vid);
            // A null lookup result is rejected here, before the lock check below reads from the
            // item.
            ValidationUtils.assertNotNull(di, "common.no.item");

            // Only the write paths pass true; for them a locked item stops the operation.
            if (checkPreventModification && di.getPreventModification()) {
                throw new VmeDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new VmeDiscoveryException(e);
        }
    }

    private void refreshAfterChange(VmeDiscoveryItem di) throws VmeDiscoveryServiceException {
        // Create and update both use this one request shape: async, with ALERT as the preferred
        // error target.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        vmeDiscoveryService.refresh(request);
    }


    private InventoryCollector getVmeInventoryCollector() {
        // Picks the collector for the VME hypervisor type from all registered InventoryCollector
        // integrations; both read methods rely on it for DTO conversion.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.VME);
    }
}
