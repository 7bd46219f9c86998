package com.company.product.services.reporting.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * What a hypervisor type contributes to the reports; obtained through the integration locator by
 * hypervisor type.
 */
public interface ReportingIntegration {

    ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) throws ReportingServiceException;

    List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException;

    /**
     * Adds a machine whose protection failed to the response of its hypervisor type in the map.
     */
    void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid,
                                       String jobName, String error, DateTime started, boolean escapeHtml);

    /**
     * The icon of the item, or null for the default one.
     */
    String getIconNameFor(String vid);

    /**
     * Whether the job objects of the type run with a bandwidth limit to report.
     */
    default boolean isBandwidthLimitSupported() {
        return false;
    }

    /**
     * Whether the job object reports the transport mode its data moved by.
     */
    default boolean isTransportModeSupported(ApiConstants.JOB_TYPE jobType, JobObjectInfoDto jobObject) {
        return false;
    }

    /**
     * Whether the source of the job object is a VM template, which is not verified.
     */
    default boolean isSourceVmTemplate(JobObjectInfoDto jobObject) {
        return false;
    }
}
