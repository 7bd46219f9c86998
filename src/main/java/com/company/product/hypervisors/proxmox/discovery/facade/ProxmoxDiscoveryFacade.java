/*
 * Serves the remote API for Proxmox discovery items: listing and reading them, marking one as
 * viewed, and creating, updating and rolling them back. Reads load items through the
 * GenericResolver and turn them into DTOs with the Proxmox InventoryCollector. Writes copy the
 * incoming DTO into a service request and hand it to ProxmoxDiscoveryService. After a create, or
 * an update that leaves changes, they start an asynchronous refresh. Item lookups go through
 * getDi, which checks the vid type, that the item exists and its prevent-modification flag. Each
 * public method rethrows whatever fails as a ProxmoxDiscoveryException.
 */
package com.company.product.hypervisors.proxmox.discovery.facade;

import com.company.product.api.hypervisors.proxmox.discovery.ProxmoxDiscovery;
import com.company.product.api.hypervisors.proxmox.discovery.ProxmoxDiscoveryException;
import com.company.product.api.hypervisors.proxmox.discovery.dto.CreateProxmoxDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.GetProxmoxDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.ProxmoxDiscoveryItemDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.UpdateProxmoxDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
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

/**
 * see {@link ProxmoxDiscovery}
 */
@Service
@RemotingApiAction(ProxmoxDiscovery.class)
public class ProxmoxDiscoveryFacade implements ProxmoxDiscovery {
    /**
     * Performs create, update, rollback and refresh of discovery items.
     */
    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;

    /**
     * Used only to record that an item was last viewed.
     */
    @Autowired
    private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;

    /**
     * Generic entity access, used to load all items and to resolve a single item by vid.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Source of the InventoryCollector that converts items to DTOs.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PROXMOX_DI")
    public GetProxmoxDiscoveryItemStatesResponseDto getDiscoveryItems() throws ProxmoxDiscoveryException {
        try {
            // The list fetched here only sets the starting capacity of dtoList; the DTOs
            // themselves are built from the items passed to iterateAll below.
            List<ProxmoxDiscoveryItem> items = gr.getAll(ProxmoxDiscoveryItem.class);

            // Convert
            List<ProxmoxDiscoveryItemDto> dtoList = new ArrayList<>(items.size());

            gr.iterateAll(ProxmoxDiscoveryItem.class, item -> {

                // The lambda cannot throw checked exceptions, so conversion failures are wrapped
                // in RuntimeException and then rewrapped by the outer catch.
                try {
                    dtoList.add((ProxmoxDiscoveryItemDto) getProxmoxInventoryCollector().convertToDIDto(item));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            return new GetProxmoxDiscoveryItemStatesResponseDto().setItems(dtoList);

        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PROXMOX_DI")
    public ProxmoxDiscoveryItemDto getDiscoveryItem(Long id) throws ProxmoxDiscoveryException {
        try {
            // Passing true applies the prevent-modification check even on this read, so a locked
            // item cannot be viewed through this call either.
            ProxmoxDiscoveryItem di = getDi(id, true);
            return (ProxmoxDiscoveryItemDto) getProxmoxInventoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PROXMOX_DI")
    public void updateLastViewed(Long id) throws ProxmoxDiscoveryException {
        try {
            // Only Exception is caught here, so an Error escapes unwrapped, unlike the other
            // public methods.
            proxmoxDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new ProxmoxDiscoveryException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_PROXMOX_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
    public Long create(CreateProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException {
        try {

            // This is a pre-condition and we don't need to go deeper into the create
            assertLoginsConfigured(request.getUsername(), request.getLoginCredentialVid(), request.getApiToken(), request.getCredentialVid());

            // TYPE is converted from the DTO value with DtoHelperService; the remaining fields are
            // copied unchanged.
            CreateProxmoxDiscoveryItemRequest serviceRequest = new CreateProxmoxDiscoveryItemRequest()
                    .setName(request.getName())
                    .setType(DtoHelperService.convertTo(ProxmoxDiscoveryItem.TYPE.class, request.getType()))
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort())
                    .setSshPort(request.getSshPort())
                    .setTemporaryFileLocation(request.getTemporaryFileLocation())
                    .setProxyTransporterVid(request.getProxyTransporterVid())
                    .setCredentialVid(request.getCredentialVid())
                    .setLoginCredentialVid(request.getLoginCredentialVid())
                    .setApiToken(request.getApiToken());

            ProxmoxDiscoveryItem di = proxmoxDiscoveryService.create(serviceRequest);
            // A new item is always refreshed, so its state gets filled in without making the
            // caller wait.
            refreshAfterChange(di);
            return di.getId();

        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_PROXMOX_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
    public void update(UpdateProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException {

        try {
            // Update requires an existing, modifiable item of the discovery-item type.
            ProxmoxDiscoveryItem di = getDi(request.getVid(), true);

            // Read before the update because di is replaced by the service result further down,
            // and the refresh decision needs the value from before the change.
            boolean confirmToProceed = di.getConfirmToProceed();

            // The client echoes this placeholder when the password was left untouched, so it is
            // cleared here and never reaches the service as a real password.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }

            // This is a pre-condition and we don't need to go deeper into the create.
            // When update occurs, either create or modified value are fetched.
            assertLoginsConfigured(request.getUsername(), request.getLoginCredentialVid() != null ? request.getLoginCredentialVid() : di.getLoginCredentialVid(),
                    request.getApiToken() != null ? request.getApiToken() : di.getApiToken(), request.getCredentialVid() != null ? request.getCredentialVid() : di.getCredentialVid());

            // These two capability flags are set directly on the entity before the service request
            // is built, so they are not part of the change-tracked request fields.
            di.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
            di.setAllowVmwarevsphereCapability(request.getAllowVmwarevSphereCapability());

            UpdateProxmoxDiscoveryItemRequest serviceRequest = (UpdateProxmoxDiscoveryItemRequest) new UpdateProxmoxDiscoveryItemRequest().setDiscoveryItem(di)
                    .setConfirmed(request.getConfirmed()).setName(request.getName())
                    .setHost(request.getHost()).setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort()).setSshPort(request.getSshPort())
                    .setTemporaryFileLocation(request.getTemporaryFileLocation())
                    .setProxyTransporterVid(request.getProxyTransporterVid())
                    .setCredentialVid(request.getCredentialVid())
                    .setLoginCredentialVid(request.getLoginCredentialVid())
                    .setApiToken(request.getApiToken());

            // When the create is still pending, the type can change. Once the item exists, the
            // request leaves the type unset.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                // Pass the TYPE to updated only when it is CREATE_PENDING.
                // At any other state do not pass the TYPE
                serviceRequest.setType(DtoHelperService.convertTo(ProxmoxDiscoveryItem.TYPE.class, request.getType()));
            }
            di = proxmoxDiscoveryService.update(serviceRequest);

            // The item is refreshed if the update left pending changes or if it was flagged to
            // proceed before the update, even with no new changes.
            if (di.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed) {
                refreshAfterChange(di);
            }

        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_PROXMOX_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
    public void rollback(String vid) throws ProxmoxDiscoveryException {
        try {
            // The vid must pass the type, existence and prevent-modification checks before
            // rollback is attempted.
            ProxmoxDiscoveryItem di = getDi(vid, true);
            proxmoxDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    /**
     * Builds the discovery-item vid from the numeric id and delegates to the vid overload.
     */
    private ProxmoxDiscoveryItem getDi(Long id, boolean checkPreventModification)
            throws ProxmoxDiscoveryException {
        return getDi(InventoryTypeService.toVid(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, id), checkPreventModification);
    }

    /**
     * Because the type check sits inside the try, its own exception is wrapped a second time by
     * the catch below.
     */
    private ProxmoxDiscoveryItem getDi(String vid, boolean checkPreventModification)
            throws ProxmoxDiscoveryException {
        try {
            if (!InventoryUtils.is(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, vid)) {
                throw new ProxmoxDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            // A null result, or a null item, trips the assertNotNull check with the common.no.item
            // message.
            ProxmoxDiscoveryItem di = (ProxmoxDiscoveryItem) InventoryUtils.get(gr, vid);
            ValidationUtils.assertNotNull(di, "common.no.item");

            if (checkPreventModification) {
                if (di.getPreventModification()) {
                    throw new ProxmoxDiscoveryException(Lang.get("common.prevent.modification"));
                }
            }

            return di;
        } catch (Exception e) {
            throw new ProxmoxDiscoveryException(e);
        }
    }

    /**
     * Requests an asynchronous refresh whose errors are directed to alerts rather than back to the
     * API caller.
     */
    private void refreshAfterChange(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di)
                .setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        proxmoxDiscoveryService.refresh(request);
    }

    /**
     * Selects the collector registered under the Proxmox hypervisor type from all
     * InventoryCollector integrations.
     */
    private InventoryCollector getProxmoxInventoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.PROXMOX);
    }

    /**
     * Requires a login, given as a username or a login credential vid. Without one, both an API
     * token and an SSH credential vid must be present, and an empty string counts as missing.
     * Example: username null, loginCredentialVid "", apiToken "abc", credentialVid null gives
     * hasLogin false. The token check passes, but the credential check throws the no.ssh.login
     * message.
     */
    static void assertLoginsConfigured(String username, String loginCredentialVid, String apiToken, String credentialVid) {
        boolean hasLogin = (username != null && !username.isEmpty()) || (loginCredentialVid != null && !loginCredentialVid.isEmpty());
        // Missing API access is checked first, so when both are missing the no.api.login message
        // wins.
        if (!hasLogin && (apiToken == null || apiToken.isEmpty())) {
            throw new IllegalArgumentException(Lang.get("proxmox.services.discovery.item.no.api.login"));
        }
        if (!hasLogin && (credentialVid == null || credentialVid.isEmpty())) {
            throw new IllegalArgumentException(Lang.get("proxmox.services.discovery.item.no.ssh.login"));
        }
    }
}
