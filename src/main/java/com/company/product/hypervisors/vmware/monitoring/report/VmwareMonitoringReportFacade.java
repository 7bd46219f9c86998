/*
 * Exposes four remote report queries: vCenter servers, infrastructure hosts, protection hosts and
 * datastores. All four require the same data-security report permission. Each method copies the
 * filter, the total-count and search flags and the report id from the incoming DTO into a
 * MonitoringReportRequest. It converts the single hvType into a one-element MONITORING_TYPE list,
 * passes the request to the injected integration service, and wraps the response's items and total
 * in a ListResponse. Any exception along that path is rethrown as
 * MonitoringReportManagementException, so callers handle one checked type.
 */
package com.company.product.hypervisors.vmware.monitoring.report;

import com.company.product.api.hypervisors.vmware.monitoring.report.VmwareMonitoringReportManagement;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;
import com.company.product.api.services.datasecurity.report.MonitoringReportManagementException;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportRequestDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportServiceIntegration;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportHostAllocationResponse;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringReportVCenterServerResponse;
import com.company.product.ui.api.filter.ListResponse;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * The facade keeps no per-call state; the injected integration service is its only field, and all
 * four methods share it.
 */
@Service
@RemotingApiAction(VmwareMonitoringReportManagement.class)
public class VmwareMonitoringReportFacade implements VmwareMonitoringReportManagement {

    @Autowired
    private VmwareMonitoringReportServiceIntegration vmwareMonitoringReportServiceIntegration;

    /**
     * RemotingApiMethod exposes this method through the remoting API declared on the class.
     * Secured names the permission that Spring Security checks before the body runs.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public ListResponse<MonitoringReportVCenterServerDto> getReportVCenterServers(MonitoringReportRequestDto requestDto)
            throws MonitoringReportManagementException {
        try {
            // Collections.singletonList yields an immutable list of exactly one converted hvType,
            // so a request built here targets a single monitoring type. A null requestDto throws
            // NullPointerException inside the try and is wrapped below.
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setReportVid(requestDto.getReportVid())
                    .setHvType(Collections.singletonList(DtoHelperService.convertTo(CommonConstants.MONITORING_TYPE.class, requestDto.getHvType())));

            // The integration call returns both the page of items and the total; the two are
            // passed unchanged into the ListResponse.
            MonitoringReportVCenterServerResponse response = vmwareMonitoringReportServiceIntegration.getMonitoringReportVCenterServers(request);
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            // Covers failures in request building, including a failed hvType conversion, as well
            // as failures in the integration call. All of them reach the caller as
            // MonitoringReportManagementException built from the caught exception.
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * Builds the request exactly as getReportVCenterServers does; only the integration method and
     * the item type differ.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public ListResponse<MonitoringReportHostAllocationDto> getReportInfrastructureHosts(MonitoringReportRequestDto requestDto)
            throws MonitoringReportManagementException {
        try {
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setReportVid(requestDto.getReportVid())
                    .setHvType(Collections.singletonList(DtoHelperService.convertTo(CommonConstants.MONITORING_TYPE.class, requestDto.getHvType())));

            // Infrastructure and protection host reports share the response and DTO types but go
            // through separate integration methods.
            MonitoringReportHostAllocationResponse response = vmwareMonitoringReportServiceIntegration
                    .getMonitoringReportInfrastructureHosts(request);
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * Same request mapping as the other reports, returning the protection variant of host
     * allocation rows.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public ListResponse<MonitoringReportHostAllocationDto> getReportProtectionHosts(MonitoringReportRequestDto requestDto)
            throws MonitoringReportManagementException {
        try {
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setReportVid(requestDto.getReportVid())
                    .setHvType(Collections.singletonList(DtoHelperService.convertTo(CommonConstants.MONITORING_TYPE.class, requestDto.getHvType())));

            // Unlike the infrastructure method, this calls getMonitoringProtectionReportHosts, so
            // the same request can yield different host rows.
            MonitoringReportHostAllocationResponse response = vmwareMonitoringReportServiceIntegration
                    .getMonitoringProtectionReportHosts(request);
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * Datastore report, with the same request mapping and the same exception wrapping as the other
     * three methods.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_DATA_SECURITY_REPORT")
    public ListResponse<MonitoringReportDatastoreDto> getMonitoringReportDatastores(MonitoringReportRequestDto requestDto)
            throws MonitoringReportManagementException {
        try {
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setReportVid(requestDto.getReportVid())
                    .setHvType(Collections.singletonList(DtoHelperService.convertTo(CommonConstants.MONITORING_TYPE.class, requestDto.getHvType())));

            // Returns MonitoringReportDatastoreDto items from the shared datastore DTO package
            // rather than the VMware-specific one.
            MonitoringReportDatastoreResponse response = vmwareMonitoringReportServiceIntegration.getMonitoringDatastores(request);
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

}
