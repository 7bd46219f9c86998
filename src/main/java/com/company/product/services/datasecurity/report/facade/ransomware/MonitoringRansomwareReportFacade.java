/*
 * Exposes the ransomware threat-detail listing as a secured remote API method that delegates to
 * MonitoringReportService. The request's hvType is converted to a CommonConstants.MONITORING_TYPE
 * and paired with the caller's DataFilter, or with a default filter when none is sent. The
 * service's ListResult is then repackaged as a ListResponse of rows plus a total count. Failures
 * inside the try block reach callers as MonitoringRansomwareReportManagementException.
 */
package com.company.product.services.datasecurity.report.facade.ransomware;

import com.company.product.api.services.datasecurity.report.dto.ransomware.MonitoringRansomwareReportRequestDto;
import com.company.product.api.services.datasecurity.report.dto.ransomware.MonitoringRansomwareThreatDetailDto;
import com.company.product.api.services.datasecurity.report.ransomware.MonitoringRansomwareReportManagement;
import com.company.product.api.services.datasecurity.report.ransomware.MonitoringRansomwareReportManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.report.core.MonitoringReportService;
import com.company.product.services.datasecurity.report.core.filter.RansomwareMonitoringReportDetailFilter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * MonitoringRansomwareReport facade class.
 *
 *  This class is used to manage API for BO ransomware monitoring report
 */
@Service
@RemotingApiAction(MonitoringRansomwareReportManagement.class)
public class MonitoringRansomwareReportFacade implements MonitoringRansomwareReportManagement
{
    /**
     * Injected by Spring; the only collaborator, and it runs the actual query.
     */
    @Autowired
    private MonitoringReportService monitoringReportService;

    /**
     * Get ransomware threat detail
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DATA_SECURITY_REPORT")
    public ListResponse<MonitoringRansomwareThreatDetailDto> getRansomwareThreatDetail(MonitoringRansomwareReportRequestDto monitoringRansomwareReportRequestDto)
        throws MonitoringRansomwareReportManagementException
    {
    	// Rejects a request without hvType before any query runs, because the enum conversion
    	// below needs it. This check sits outside the try block, so its exception is not wrapped.
    	ValidationUtils.assertNotNull(monitoringRansomwareReportRequestDto.getHvType(), "common.error.empty.value", new Object[] {"hvType"});
        /* Using try-catch block is needed to map any exceptions (i.e. ValidationException) and
         * throw MonitoringRansomwareReportManagementException.
         */
        try
        {
        	// With no caller filter, a default filter sorted by
        	// RansomwareMonitoringReportDetailFilter.SCAN_STATUS is used, so the rows still come
        	// back in a defined order.
        	DataFilter dataFilter = monitoringRansomwareReportRequestDto != null && monitoringRansomwareReportRequestDto.getFilter() != null ? monitoringRansomwareReportRequestDto.getFilter() : DataFilter.createSortedBy(RansomwareMonitoringReportDetailFilter.SCAN_STATUS);
            // DtoHelperService.convertTo maps the DTO's hvType value onto the MONITORING_TYPE enum
            // the service expects.
            ListResult result = this.monitoringReportService.getRansomwareThreatDetail(DtoHelperService.convertTo(CommonConstants.MONITORING_TYPE.class, monitoringRansomwareReportRequestDto.getHvType()), dataFilter);
            // The total count is narrowed to int, which is what ListResponse takes alongside the
            // row list.
            return new ListResponse(result.getList(), result.getTotalCount().intValue());
        }
        catch (Exception e)
        {
            throw new MonitoringRansomwareReportManagementException(e);
        }
    }
}
