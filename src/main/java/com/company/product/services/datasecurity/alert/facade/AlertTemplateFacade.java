/*
 * Serves the remoting API for alert templates: listing, summary, single fetch, save,
 * enable/disable, delete, and lookup of the inventory nodes a template refers to. Each template
 * method is guarded by @Secured, with read calls needing the access permission and changing calls
 * the edit permission. Each builds a core request or converts the hypervisor type, then delegates
 * to AlertTemplateService. saveAlertTemplate is also guarded by @PreAuthorize, which calls
 * AlertTemplateSecurityCheckService.canSave before the method body runs. Template failures are
 * rethrown as AlertTemplateManagementException, while node lookup uses InventoryNodeService and
 * InventoryManagementException.
 */
package com.company.product.services.datasecurity.alert.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.alert.AlertTemplateManagement;
import com.company.product.api.services.datasecurity.alert.AlertTemplateManagementException;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateStateRequestDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateSummaryDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplatesRequestDto;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.alert.core.AlertTemplateService;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplateStateRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.datasecurity.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

/**
 * Monitoring alert management
 */
@Service
@RemotingApiAction(AlertTemplateManagement.class)
public class AlertTemplateFacade implements AlertTemplateManagement {
    @SuppressWarnings("unused")
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Backs every template operation in this class.
     */
    @Autowired
    private AlertTemplateService alertTemplateService;

    /**
     * Used only by getAlertTemplateNodes to resolve vids into inventory nodes.
     */
    @Autowired
    private InventoryNodeService inventoryNodeService;

    /**
     * {@inheritDoc}
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_ACCESS_DATA_SECURITY_ALERT"})
    public ListResponse<AlertTemplateDto> listAlertTemplates(AlertTemplatesRequestDto requestDto)
            throws AlertTemplateManagementException {
        try {
            // Mirrors the history facade: filter and flags are copied, and only the hypervisor
            // type is converted to the internal enum.
            AlertTemplatesRequest request = new AlertTemplatesRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

            AlertTemplatesResponse response = alertTemplateService.listAlertTemplates(request);

            // A raw ListResponse wraps the service's items and total, bypassing generic checks on
            // the element type.
            return new ListResponse(response.getItems(), response.getTotal());
        } catch(Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }



    /**
     * {@inheritDoc}
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_ACCESS_DATA_SECURITY_ALERT"})
    public AlertTemplateSummaryDto getAlertTemplateSummary(ApiConstants.HvType hvType)
            throws AlertTemplateManagementException {
        try {
            // The API hypervisor type is converted before delegation; no other argument is
            // involved.
            return alertTemplateService.getAlertTemplateSummary(
                    DtoHelperService.convertTo(CommonConstants.HvType.class, hvType)
            );
        } catch(Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_ACCESS_DATA_SECURITY_ALERT"})
    public AlertTemplateDto getAlertTemplate(String vid, ApiConstants.HvType hvType)
            throws AlertTemplateManagementException {
        try {
            // The null check sits inside the try, so its failure also reaches the caller as
            // AlertTemplateManagementException; hvType itself is not checked here.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"alertVid"});

            return alertTemplateService.getAlertTemplate(
                    vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType)
            );
        } catch(Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_DATA_SECURITY_ALERT"})
    @PreAuthorize("@AlertTemplateSecurityCheckService.canSave(#dto)")
    public void saveAlertTemplate(AlertTemplateDto dto)
            throws AlertTemplateManagementException {
        // Unlike getAlertTemplate, this check is outside the try, so its exception propagates as
        // thrown instead of being wrapped.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});

        try {
            // Field-by-field copy into the core request. Type and severity are converted to the
            // AlertTemplate enums, and the vid is what canSave uses to tell an edit (non-null)
            // from a new template (null).
            SaveAlertTemplateRequest request = new SaveAlertTemplateRequest()
                    .setVid(dto.getVid())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setEmailAddress(dto.getEmailAddress())
                    .setIsSentMail(dto.isSentMail())
                    .setType(DtoHelperService.convertTo(AlertTemplate.ALERT_TYPE.class, dto.getType()))
                    .setSeverity(DtoHelperService.convertTo(AlertTemplate.SEVERITY_TYPE.class, dto.getSeverity()))
                    .setRules(dto.getRules())
                    .setContainers(dto.getContainers())
                    .setObjects(dto.getObjects())
                    .setExcludedVid(dto.getExcludedVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()));

            // The async flag is set after the builder chain; what asynchronous handling means for
            // the save is decided inside AlertTemplateService.
            request.setAsync(true);

            alertTemplateService.saveAlertTemplate(request);
        } catch(Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_DATA_SECURITY_ALERT"})
    public void updateAlertTemplateState(AlertTemplateStateRequestDto requestDto)
            throws AlertTemplateManagementException {
        try {
            // The boolean enable is true only when the state equals ENABLED. Any other value,
            // including null, yields false, because ENABLED.equals(null) is false, so the template
            // is disabled.
            AlertTemplateStateRequest request = new AlertTemplateStateRequest()
                    .setVid(requestDto.getVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                    .setEnable(ApiConstants.MONITORING_ALERT_STATE.ENABLED.equals(requestDto.getState()));

            alertTemplateService.setAlertTemplateState(
                    request
            );
        } catch(Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_EDIT_DATA_SECURITY_ALERT"})
    public void deleteAlertTemplate(String[] vids, ApiConstants.HvType hvType) throws AlertTemplateManagementException {
        try {
            // The vids are forwarded without validation, together with the converted hypervisor
            // type.
            alertTemplateService.deleteAlertTemplate(
                    vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType)
            );
        } catch(Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public ListResponse<InventoryNode> getAlertTemplateNodes(boolean fillInExtendedInfo, String... vidList)
            throws InventoryManagementException {
        // Both checks run before the try, so their failures escape unwrapped. The array must be
        // non-null and checked against the bounds 1 and 20000 under an array-length message, so a
        // call with no vids is rejected.
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", new Object[]{"vidList"});
        ValidationUtils.assertInRange(vidList, 1, 20000,
                "common.error.array.length", new Object[]{"vidList", 1, 20000}
        );

        try {
            // Whatever array the node service returns is wrapped as a list in a ListResponse with
            // no total argument.
            InventoryNode[] nodes = inventoryNodeService.getExistingOnly(fillInExtendedInfo, vidList);
            return new ListResponse(Arrays.asList(nodes));
        } catch (Throwable t) {
            throw new InventoryManagementException(t);
        }
    }

}
