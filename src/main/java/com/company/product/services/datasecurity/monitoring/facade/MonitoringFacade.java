/*
 * Exposes the data-security monitoring operations as a remoting API and bridges API DTOs to the
 * core monitoring, policy and inventory services. Most public methods convert API enums and DTOs
 * into service request objects with DtoHelperService.convertTo, call MonitoringService,
 * PolicyService or InventoryNodeService, and map the response back into an API DTO. Each
 * monitoring call wraps any failure in MonitoringManagementException; the inventory lookup wraps
 * failures in InventoryManagementException instead. The chart, valid-dates and first-date calls
 * first read the "system.monitoring.service.disable" setting and return null or an empty list when
 * it is set. The radial and line chart calls also log the request, the elapsed time and the
 * response through the monitoring alerter. The class keeps no mutable state of its own, only
 * injected collaborators.
 */
package com.company.product.services.datasecurity.monitoring.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.datasecurity.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.datasecurity.common.dto.DonutChartDto;
import com.company.product.api.services.datasecurity.common.dto.FirstTimeDataRequestDto;
import com.company.product.api.services.datasecurity.common.dto.HorizontalBarChartDto;
import com.company.product.api.services.datasecurity.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.datasecurity.common.dto.RadialBarChartDto;
import com.company.product.api.services.datasecurity.monitoring.MonitoringManagement;
import com.company.product.api.services.datasecurity.monitoring.MonitoringManagementException;
import com.company.product.api.services.datasecurity.monitoring.dto.CollectChartDataRequestDto;
import com.company.product.api.services.datasecurity.monitoring.dto.InfrastructureChartRequestDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringObjectDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringSummaryDto;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.datasecurity.monitoring.core.MonitoringService;
import com.company.product.services.datasecurity.monitoring.core.MonitoringServiceException;
import com.company.product.services.datasecurity.monitoring.core.MonitoringVmLimitService;
import com.company.product.services.datasecurity.monitoring.core.call.CollectChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.CollectDonutChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.CollectHorizontalBarChartDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.CollectValidDatesRequest;
import com.company.product.services.datasecurity.monitoring.core.call.FirstTimeDataRequest;
import com.company.product.services.datasecurity.monitoring.core.call.GetMonitoringResponse;
import com.company.product.services.datasecurity.monitoring.core.call.HorizontalBarChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringDonutChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.MonitoringLineChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.RadialBarChartResponse;
import com.company.product.services.datasecurity.monitoring.core.call.SaveMonitoringRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(MonitoringManagement.class)
public class MonitoringFacade implements MonitoringManagement {

    /**
     * Monitoring-specific alerter, used here only by the radial and line chart methods to log each
     * request and its timed response.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Resolver handed to InventoryUtils to load inventory items by vid, both for log prefixes and
     * for getMonitoringNodes.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private MonitoringService monitoringService;

    /**
     * Consulted by checkMonitoredVmLimit before a monitoring configuration is saved.
     */
    @Autowired
    private MonitoringVmLimitService monitoringVmLimitService;

    @Autowired
    private PolicyService policyService;

    /**
     * Read for the "system.monitoring.service.disable" flag with a default of false, so the
     * guarded methods run normally unless that setting is explicitly true.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Builds the InventoryNode views returned by getMonitoringNodes.
     */
    @Autowired
    private InventoryNodeService inventoryNodeService;

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public void saveMonitoring(MonitoringDto dto) throws MonitoringManagementException {
        // Rejects a null dto up front, because checkMonitoredVmLimit dereferences it before the
        // try block.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        // Runs outside the try, so a limit violation reaches the caller as the
        // MonitoringManagementException built in checkMonitoredVmLimit, with the service message,
        // rather than being wrapped a second time by the catch below.
        checkMonitoredVmLimit(dto);
        try {
            // Copies containers, objects, the policy rule group and excluded vids as given; only
            // the hypervisor type needs converting from the API enum to the common enum.
            SaveMonitoringRequest request = new SaveMonitoringRequest()
                    .setContainers(dto.getContainers())
                    .setObjects(dto.getObjects())
                    .setPolicyRuleGroup(dto.getPolicyRuleGroup())
                    .setExcludedVid(dto.getExcludedVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()));
            // The request is flagged asynchronous before being handed to MonitoringService.
            request.setAsync(true);
            monitoringService.saveMonitoring(request);
        } catch (Exception e) {
            // Every exception from building or saving the request, runtime ones included, surfaces
            // as a MonitoringManagementException.
            throw new MonitoringManagementException(e);
        }
    }

    /**
     * Checks the selection only when the hypervisor is VMware and an objects array is present; any
     * other hypervisor type or a null array skips the check. The list passed on holds each
     * object's source vid in array order, duplicates kept: objects with source vids "a", "b", "a"
     * give ["a", "b", "a"]. Stream.toList yields an unmodifiable list.
     */
    private void checkMonitoredVmLimit(MonitoringDto dto) throws MonitoringManagementException {
        if (dto.getHvType() == ApiConstants.HvType.VMWARE && dto.getObjects() != null) {
            try {
                monitoringVmLimitService.checkSelection(Arrays.stream(dto.getObjects()).map(MonitoringObjectDto::getSourceVid).toList());
            } catch (MonitoringServiceException e) {
                // Copies the service message into the new exception so the caller sees the limit
                // reason directly.
                throw new MonitoringManagementException(e.getMessage(), e);
            }
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public MonitoringDto getMonitoring(ApiConstants.HvType hvType) throws MonitoringManagementException {
        try {
            // The hypervisor type is converted to the common enum for the service call and the
            // response's type is converted back to the API enum for the returned dto.
            GetMonitoringResponse response = monitoringService.getMonitoringDto(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
            return new MonitoringDto()
                    .setContainers(response.getContainers())
                    .setObjects(response.getObjects())
                    .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, response.getHvType()))
                    .setExcludedVid(response.getExcludedVid())
                    .setPolicyRuleGroup(response.getPolicyRuleGroup());
        } catch (Exception e) {
            throw new MonitoringManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public RadialBarChartDto getRadialBarChartData(CollectChartDataRequestDto request) throws MonitoringManagementException {
        try {
            // When monitoring is disabled the method returns null before resolving the vid or
            // logging anything, so callers must accept a null chart.
            if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                return null;
            }
            // Start time for the elapsed duration written in the response log entry.
            DateTime startLogTime = DatetimeUtils.getCurrentDatetime();

            // The item is resolved only to prefix the request and response log entries.
            Identifiable identifiable = InventoryUtils.get(gr, request.getVid());
            alerter.l7info(Options.prefixedBy(identifiable), "monitoring.service.radial.barchart.request", request.toString());
            RadialBarChartResponse res = monitoringService.getRadialBarChartData(convertToCollectChartDataRequest(request));
            // Stays null when the service returns no result; the response log then records an
            // empty string and null is returned.
            RadialBarChartDto dto = null;
            if (res != null) {
                dto = new RadialBarChartDto()
                        .setValue(res.getValue())
                        .setDescription(res.getDescription())
                        .setDescription1(res.getDescription1())
                        .setAvailable(res.isAvailable());
            }
            // Elapsed time is current millis minus start millis; a call started at 1000 ms and
            // finishing at 1250 ms logs 250 ms, formatted by prettyMilliseconds.
            alerter.l7info(Options.prefixedBy(identifiable), "monitoring.service.radial.barchart.response",
                    RenderingUtils.prettyMilliseconds(DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis()),
                    dto != null ? dto.toString() : "");

            return dto;
        } catch (Exception e) {
            throw new MonitoringManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringManagementException {
        try {
            // Same disable guard as the radial chart: null is returned and nothing is logged.
            if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                return null;
            }
            DateTime startLogTime = DatetimeUtils.getCurrentDatetime();

            Identifiable identifiable = InventoryUtils.get(gr, request.getVid());
            alerter.l7info(Options.prefixedBy(identifiable), "monitoring.service.linechart.request", request.toString());
            // The response is read without a null check, so whenever the flag is off the returned
            // dto is never null.
            MonitoringLineChartResponse response = monitoringService.getLineChartData(convertToCollectChartDataRequest(request));

            // Both value series and the date series are copied as returned, together with the
            // not-enough-data flag for the chart.
            MonitoringLineChartDto dto = new MonitoringLineChartDto()
                    .setValues(response.getValues())
                    .setValue1s(response.getValue1s())
                    .setDateTimes(response.getDateTimes())
                    .setNotEnoughData(response.isNotEnoughData());
            alerter.l7info(Options.prefixedBy(identifiable), "monitoring.service.linechart.response",
                    RenderingUtils.prettyMilliseconds(DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis()),
                    dto.toString());

            return dto;
        } catch (Exception e) {
            throw new MonitoringManagementException(e);
        }
    }

    /**
     * Shared by the radial and line chart methods. Counter type, date filter and hypervisor type
     * are each converted to their service enums; vid and the from and to dates are copied
     * unchanged.
     */
    private CollectChartDataRequest convertToCollectChartDataRequest(CollectChartDataRequestDto request) {
        return new CollectChartDataRequest()
                .setVid(request.getVid())
                .setCounterType(DtoHelperService.convertTo(MonitoringCollectedData.COUNTER_TYPE.class, request.getCounterType()))
                .setFilter(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, request.getFilter()))
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                .setFromDate(request.getFromDate())
                .setToDate(request.getToDate());
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public String[] collectObjectByPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto, ApiConstants.HvType hvType,
                                                   SiteRecoveryActionDto.TYPE actionType) throws MonitoringManagementException {
        // Checked before the try so a null group is reported against the "policyRuleGroupDto" name
        // rather than wrapped.
        ValidationUtils.assertNotNull(policyRuleGroupDto, "common.error.empty.value", "policyRuleGroupDto");
        try {
            // The API DTO is turned into the model PolicyRuleGroup that
            // CollectObjectByPolicyRequest carries.
            PolicyRuleGroup policyRuleGroup = DtoHelperService.createPolicyRuleGroup(policyRuleGroupDto);

            // The request always sets runOnIct to false and monitoring to true; only the group,
            // hypervisor type and action type come from the caller.
            CollectObjectByPolicyRequest request = new CollectObjectByPolicyRequest()
                    .setPolicyRuleGroup(policyRuleGroup)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType))
                    .setActionType(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionType))
                    .setRunOnIct(false)
                    .setMonitoring(true);

            // Returns the array produced by the policy service unchanged.
            return policyService.collectObjectByPolicy(request);
        } catch (Throwable t) {
            // Catches Throwable, so errors as well as exceptions become
            // MonitoringManagementException.
            throw new MonitoringManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public List<DateTime> collectValidDates(CollectValidDatesRequestDto requestDto) throws MonitoringManagementException {
        try {
            // The disable check comes before date validation, so while monitoring is disabled even
            // a request without dates yields an empty list.
            if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                return Collections.emptyList();
            }
            // Both bounds must be present; the assertions sit inside the try, so a failure here
            // reaches the caller wrapped in MonitoringManagementException.
            ValidationUtils.assertNotNull(requestDto.getFromDate(), "common.error.empty.value", "startDate");
            ValidationUtils.assertNotNull(requestDto.getToDate(), "common.error.empty.value", "finishDate");

            return monitoringService.collectValidDates(convertToCollectValidDatesRequest(requestDto));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    /**
     * Unlike the chart converter, the counter type maps to CollectValidDatesRequest.COUNTER_TYPE
     * rather than MonitoringCollectedData.COUNTER_TYPE.
     */
    private CollectValidDatesRequest convertToCollectValidDatesRequest(CollectValidDatesRequestDto request) {
        return new CollectValidDatesRequest()
                .setVid(request.getVid())
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                .setCounterType(DtoHelperService.convertTo(CollectValidDatesRequest.COUNTER_TYPE.class, request.getCounterType()))
                .setFromDate(request.getFromDate())
                .setToDate(request.getToDate());
    }

    /**
     * Also reachable with the alert and report view permissions listed, in addition to the
     * monitoring view permission.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_DATA_SECURITY_MONITORING", "PERMISSION_VIEW_DATA_SECURITY_ALERT", "PERMISSION_VIEW_DATA_SECURITY_REPORT"})
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public boolean isExistedMonitoredItem(ApiConstants.HvType hvType) throws MonitoringManagementException {
        try {
            // Passes the converted hypervisor type straight through and returns the service
            // answer.
            return monitoringService.isExistedMonitoredItem(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public List<String> getMonitoredContainerVids(ApiConstants.HvType hvType) throws MonitoringManagementException {
        try {
            // Returns the service list as is, with no copying or filtering.
            return monitoringService.getMonitoredContainerVids(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequestDto request) throws MonitoringManagementException {
        try {
            // Returns null when monitoring is disabled, the same as the chart methods.
            if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                return null;
            }
            // Counter type maps to MonitoringCollectedData.COUNTER_TYPE, the same enum the chart
            // requests use; item type is not part of this request.
            FirstTimeDataRequest serviceRequest = new FirstTimeDataRequest()
                    .setVid(request.getVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                    .setCounterType(DtoHelperService.convertTo(MonitoringCollectedData.COUNTER_TYPE.class, request.getCounterType()));

            return monitoringService.getFirstDateTimeCollectedData(serviceRequest);
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    /**
     * No disable check here; the donut data is fetched whatever the setting holds.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public DonutChartDto getInfraDonutChartData(InfrastructureChartRequestDto request) throws MonitoringManagementException {
        try {
            CollectDonutChartDataRequest rq = new CollectDonutChartDataRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                    .setItemType(request.getItemType());

            MonitoringDonutChartResponse response = monitoringService.getInfraDonutChartData(rq);
            // The dto is created before the null check, so a null service response still returns
            // an empty DonutChartDto instead of null.
            DonutChartDto dto = new DonutChartDto();
            if (response != null) {
                dto.setValue(response.getValue())
                        .setValue1(response.getValue1())
                        .setValue2(response.getValue2());
            }
            return dto;
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public HorizontalBarChartDto getInfraHorizontalBarChartData(InfrastructureChartRequestDto request) throws MonitoringManagementException {
        try {
            CollectHorizontalBarChartDataRequest rq = new CollectHorizontalBarChartDataRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                    .setItemType(request.getItemType());

            // The response is read without a null check, so a non-null dto is returned whenever
            // the call succeeds.
            HorizontalBarChartResponse response = monitoringService.getInfraHorizontalBarChartData(rq);

            return new HorizontalBarChartDto()
                    .setValue(response.getValue())
                    .setValue1(response.getValue1());
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, value = true)
    @Override
    public MonitoringSummaryDto getMonitoringSummary(ApiConstants.HvType hvType) throws MonitoringManagementException {
        try {
            // The service already returns the API summary DTO, so nothing is mapped here.
            return monitoringService.getMonitoringSummary(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    /**
     * Not part of MonitoringManagement; it needs only the basic inventory view permission, is open
     * to the master tenant, and runs in a read-only transaction. It loads all requested items in
     * one bulk call, then rebuilds the list in the caller's vid order before turning the items
     * into InventoryNode views.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    @Transactional(readOnly = true)
    public ListResponse<InventoryNode> getMonitoringNodes(boolean fillInExtendedInfo, String... vidList)
            throws InventoryManagementException {

        // Both checks run outside the try, so whatever they throw is not rewrapped. The array must
        // hold between 1 and 20000 vids.
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", "vidList");
        ValidationUtils.assertInRange(vidList, 1, 20000,
                "common.error.array.length", "vidList", 1, 20000);

        try {
            // Keys each loaded item by the vid derived from the item itself, so lookup does not
            // depend on the order the bulk call returns items in.
            Map<String, Identifiable> itemByVid = new HashMap<>();
            for (Identifiable item : InventoryUtils.<Identifiable>getCollection(gr, Arrays.asList(vidList))) {
                itemByVid.put(InventoryTypeService.toVid(item), item);
            }

            List<Identifiable> items = new ArrayList<>(vidList.length);
            // Restores the caller's order and duplicates: vidList ["b", "a", "b"] gives items [b,
            // a, b] whatever order the bulk load used. A vid with no loaded item aborts the whole
            // call.
            for (String vid : vidList) {
                Identifiable item = itemByVid.get(vid);
                if (item == null) {
                    throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", vid));
                }
                items.add(item);
            }

            // The extended-info flag is passed through, and the node array keeps the order of
            // items.
            InventoryNode[] nodes = inventoryNodeService.get(fillInExtendedInfo, items);
            return new ListResponse<>(Arrays.asList(nodes));
        } catch (Throwable t) {
            // Any failure, including a missing item, is reported as InventoryManagementException
            // rather than the monitoring exception used elsewhere.
            throw new InventoryManagementException(t);
        }

    }

}
