/*
 * Decides whether a monitoring report may be saved, based on how many reports already exist for
 * its monitoring type.
 */
package com.company.product.services.datasecurity.report.facade.security;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.datasecurity.report.core.MonitoringReportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value="MonitoringReportSecurityCheckService")
public class MonitoringReportSecurityCheckService {

    @Autowired
    private MonitoringReportService monitoringReportService;

    /**
     * Returns true if fewer than 100 reports exist for the DTO's hvType, or if getVid() is
     * non-null. For example, with 100 existing reports a DTO with a null vid is refused, while one
     * with a vid passes.
     */
    public <T extends MonitoringReportDto> boolean canSave(T monitoringReportDto) {
        Integer totalCount = monitoringReportService.getMonitoringReportCount(DtoHelperService.convertTo(CommonConstants.MONITORING_TYPE.class, monitoringReportDto.getHvType()));
        return totalCount < 100|| monitoringReportDto.getVid() != null;
    }

}
