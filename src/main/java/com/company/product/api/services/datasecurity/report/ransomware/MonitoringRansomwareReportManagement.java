package com.company.product.api.services.datasecurity.report.ransomware;

import com.company.product.api.services.datasecurity.report.dto.ransomware.MonitoringRansomwareReportRequestDto;
import com.company.product.api.services.datasecurity.report.dto.ransomware.MonitoringRansomwareThreatDetailDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remote API of the ransomware monitoring report.
 */
public interface MonitoringRansomwareReportManagement {

    ListResponse<MonitoringRansomwareThreatDetailDto> getRansomwareThreatDetail(MonitoringRansomwareReportRequestDto monitoringRansomwareReportRequestDto) throws MonitoringRansomwareReportManagementException;
}
