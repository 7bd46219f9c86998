/*
 * Exposes Office 365 discovery items as remote API methods, each gated by a permission check and
 * turning any failure into Office365DiscoveryException. Reads load items through the generic
 * resolver and turn them into DTOs with the Office 365 inventory collector. Create and update
 * check the DTO, copy it into a service-layer request, pass it to Office365DiscoveryService, then
 * queue an asynchronous refresh of the saved item. Permission grants, device codes and access
 * tokens go to Office365PermissionService, with DtoHelperService converting between DTOs and
 * service requests or results.
 */
package com.company.product.hypervisors.office365.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.discovery.Office365Discovery;
import com.company.product.api.hypervisors.office365.discovery.Office365DiscoveryException;
import com.company.product.api.hypervisors.office365.discovery.dto.CreateOffice365DiscoveryItemRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetOffice365DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.hypervisors.office365.discovery.dto.UpdateOffice365DiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365PermissionService;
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
 * Spring service that the remoting layer binds to the Office365Discovery API contract. Callers
 * reach it only through the annotated public methods. It keeps no per-call state of its own.
 */
@Service
@RemotingApiAction(Office365Discovery.class)
public class Office365DiscoveryFacade implements Office365Discovery {
    /**
     * Creates, updates, rolls back and refreshes discovery items; every write in this class goes
     * through it.
     */
    @Autowired
    private Office365DiscoveryService office365DiscoveryService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;

    /**
     * Handles the permission grants and the device-code and access-token calls.
     */
    @Autowired
    private Office365PermissionService office365PermissionService;

    /**
     * Converts grant request DTOs into service requests and service results back into DTOs.
     */
    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Supplies the inventory collectors, keyed by hypervisor type, used to build item DTOs.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Also callable from the master tenant. Returns every stored discovery item as a DTO, in the
     * order the resolver visits them.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_OFFICE365_DI")
    @Override
    public GetOffice365DiscoveryItemStatesResponseDto getDiscoveryItems() throws Office365DiscoveryException {
        try {
            List<Office365DiscoveryItemDto> dtoList = new ArrayList<>();

            GetOffice365DiscoveryItemStatesResponseDto response = new GetOffice365DiscoveryItemStatesResponseDto()
                    .setItems(dtoList);

            // The callback cannot throw checked exceptions, so any conversion failure is wrapped
            // in a RuntimeException. The outer catch then turns it into
            // Office365DiscoveryException, which stops the listing at the first bad item.
            gr.iterateAll(Office365DiscoveryItem.class, item -> {
                try {
                    dtoList.add((Office365DiscoveryItemDto) getOffice365InvetoryCollector().convertToDIDto(item));
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            });

            return response;
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    /**
     * Read-only lookup, so the prevent-modification flag is not checked.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_OFFICE365_DI")
    @Override
    public Office365DiscoveryItemDto getDiscoveryItem(final Long id) throws Office365DiscoveryException {
        try {
            // Builds the item's vid from its numeric id and the discovery item type; for example,
            // id 5 becomes the vid for item 5 of that type.
            Office365DiscoveryItem di = getDi(InventoryTypeService.toVid(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, id), false);
            return (Office365DiscoveryItemDto) getOffice365InvetoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_OFFICE365_DI")
    @Override
    public void updateLastViewed(final Long id) throws Office365DiscoveryException {
        try {
            office365DiscoveryItemService.updateLastViewed(id);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    /**
     * Runs the checks in validateParameters before the try block. A failed check therefore reaches
     * the caller as thrown by ValidationUtils, not wrapped in Office365DiscoveryException.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_OFFICE365_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    @Override
    public Long create(final CreateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException {
        validateParameters(request);
        try {
            CreateOffice365DiscoveryItemRequest serviceRequest = new CreateOffice365DiscoveryItemRequest()
                    .setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setAuthType(DtoHelperService.convertTo(Office365DiscoveryItem.AUTH_TYPE.class, request.getAuthType()))
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDiscoveryServices(DtoHelperService.convertTo(Office365DiscoveryItem.DISCOVERY_SERVICE.class, request.getDiscoveryServices()))
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa());

            // The item is refreshed in the background right after it is saved, and its id is
            // returned without waiting for that refresh.
            Office365DiscoveryItem di = office365DiscoveryService.create(serviceRequest);
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    /**
     * Required fields depend on the auth type. Name, tenantId, clientId and a non-empty
     * discoveryServices list are always needed. Certificate auth needs a certificate vid; any
     * other auth type needs a client secret. Username and password are required only when the auth
     * type is not certificate and SharePoint is among the services. For example, secret auth with
     * SharePoint needs all six, while certificate auth with SharePoint needs neither username nor
     * password.
     */
    private void validateParameters(final CreateOffice365DiscoveryItemRequestDto request) {
        boolean isCertificateAuth = ApiConstants.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType());

        ValidationUtils.assertNotEmpty(request.getName(), "common.error.empty.value", "name");
        ValidationUtils.assertNotEmpty(request.getTenantId(), "common.error.empty.value", "tenantId");
        ValidationUtils.assertNotEmpty(request.getClientId(), "common.error.empty.value", "clientId");

        if (isCertificateAuth) {
            ValidationUtils.assertNotEmpty(request.getClientCertificateVid(), "common.error.empty.value", "ClientCertificateVid");
        } else {
            ValidationUtils.assertNotEmpty(request.getClientSecret(), "common.error.empty.value", "clientSecret");
        }
        ValidationUtils.assertNotEmpty(request.getDiscoveryServices(), "common.error.empty.value", "discoveryServices");

        // Safe to call contains here, because the line above has already rejected an empty service
        // list.
        if (!isCertificateAuth && request.getDiscoveryServices().contains(ApiConstants.OFFICE365_DISCOVERY_SERVICE.SHARE_POINT)) {
            ValidationUtils.assertNotEmpty(request.getUsername(), "common.error.empty.value", "username");
            ValidationUtils.assertNotEmpty(request.getPassword(), "common.error.empty.value", "password");
        }
    }

    /**
     * Requires the same licence property as create. The update DTO goes through the create checks,
     * and as in create, those checks run outside the try block.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_OFFICE365_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    @Override
    public void update(final UpdateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException {
        validateParameters(request);
        try {
            // Passing true rejects items flagged to prevent modification before any field is
            // copied.
            Office365DiscoveryItem di = getDi(request.getVid(), true);

            // The client UI shows the placeholder in place of a stored secret. When the secret
            // comes back unchanged, it is sent on as null instead of as the placeholder text.
            if ("$FAKE_PASSWORD$".equals(request.getClientSecret())) {
                request.setClientSecret(null);
            }

            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }

            UpdateOffice365DiscoveryItemRequest serviceRequest = (UpdateOffice365DiscoveryItemRequest) new UpdateOffice365DiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setAuthType(DtoHelperService.convertTo(Office365DiscoveryItem.AUTH_TYPE.class, request.getAuthType()))
                    .setClientSecret(request.getClientSecret())
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDiscoveryServices(DtoHelperService.convertTo(Office365DiscoveryItem.DISCOVERY_SERVICE.class, request.getDiscoveryServices()))
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa());

            // Uses the item returned by the service from here on, since its state info carries the
            // change status checked next.
            di = office365DiscoveryService.update(serviceRequest);

            // Skips the background refresh when the service reports that nothing changed.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    /**
     * Blocked for items flagged to prevent modification, and requires the same licence property as
     * create.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_OFFICE365_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    @Override
    public void rollback(final String vid) throws Office365DiscoveryException {
        try {
            Office365DiscoveryItem di = getDi(vid, true);
            office365DiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_OFFICE365_DI")
    @Override
    public void refreshAll() throws Office365DiscoveryException {
        try {
            // Runs in the background. Items whose lock cannot be taken are skipped instead of
            // failing the whole request.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            office365DiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_OFFICE365_DI")
    @Override
    public GrantPermissionsResponseDto createAndGrantNewPermission(final GrantPermissionsRequestDto request) throws Office365DiscoveryException {
        // Converts the request DTO into a service request, grants the permission, and converts the
        // service result back into a response DTO.
        try {
            GrantPermissionsRequest grantPermissionsRequest = dtoHelperService.create(request);
            return dtoHelperService.create(office365PermissionService.grantNewPermission(grantPermissionsRequest));
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_OFFICE365_DI")
    @Override
    public GrantPermissionsResponseDto grantExistingAppPermission(final GrantPermissionsRequestDto request)
            throws Office365DiscoveryException {
        try {
            // When an existing item's vid is given and the secret is still the placeholder, the
            // item's stored client secret is put into the request. The grant then runs with the
            // real secret. Without a vid, the placeholder is passed through unchanged.
            if ("$FAKE_PASSWORD$".equals(request.getClientSecret()) && request.getVid() != null) {
                Office365DiscoveryItem existingDi = (Office365DiscoveryItem) InventoryUtils.getExisting(gr, request.getVid());
                request.setClientSecret(existingDi.getClientSecret());
            }
            GrantPermissionsRequest grantPermissionsRequest = dtoHelperService.create(request);
            return dtoHelperService.create(office365PermissionService.grantExistingPermission(grantPermissionsRequest));
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_OFFICE365_DI")
    @Override
    public GenerateDeviceCodeResponseDto generateDeviceCode() throws Office365DiscoveryException {
        try {
            return office365PermissionService.generateDeviceCode();
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_OFFICE365_DI")
    @Override
    public GetAccessTokenResponseDto getAccessToken(String deviceCode) throws Office365DiscoveryException {
        try {
            return office365PermissionService.getAccessToken(deviceCode);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    /**
     * Queues an asynchronous refresh of one item and routes its errors to an alert, so the caller
     * does not wait for the refresh or see its failure. Used after create, and after update only
     * when something changed.
     */
    private void refreshAfterChange(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        office365DiscoveryService.refresh(request);
    }

    /**
     * Loads an item by vid after checking that the vid is of the discovery item type. A vid of
     * another type, a missing item, or (when checkPreventModification is true) an item flagged to
     * prevent modification all fail. Every failure, including the ones raised here, leaves as an
     * Office365DiscoveryException that wraps the cause.
     */
    private Office365DiscoveryItem getDi(final String vid, final boolean checkPreventModification) throws Office365DiscoveryException {
        try {
            if (!InventoryUtils.is(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, vid)) {
                throw new Office365DiscoveryException(Lang.get("common.error.invalid.type"));
            }

            Office365DiscoveryItem di = (Office365DiscoveryItem) InventoryUtils.get(gr, vid);

            // Converts a missing item into a validation failure with the no-item message.
            ValidationUtils.assertNotNull(di, "common.no.item");

            if (checkPreventModification && di.getPreventModification()) {
                throw new Office365DiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new Office365DiscoveryException(e);
        }
    }

    /**
     * Looks up the Office 365 collector among the registered inventory collectors by its
     * hypervisor type. Both item-reading methods rely on it to build their DTOs.
     */
    private InventoryCollector getOffice365InvetoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.OFFICE365);
    }
}
