package com.company.product.services.datasecurity.report.core.operation.integration;

import com.company.product.services.datasecurity.report.core.exception.MonitoringReportServiceException;

/**
 * Gathers monitoring data for reports; each collect call covers only the tenant whose id it is
 * given.
 */
public interface MonitoringReportDataCollectOperationIntegration {

    /**
     * Collects monitoring data for report.
     *
     * @throws MonitoringReportServiceException if data collection failed
     */
    void collect(Long tenantId) throws MonitoringReportServiceException;
}
