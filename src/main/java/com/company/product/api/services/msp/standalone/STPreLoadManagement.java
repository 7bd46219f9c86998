package com.company.product.api.services.msp.standalone;

import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.licensing.dto.ResourceUsageSummaryInfo;
import com.company.product.api.services.licensing.dto.SecondLicenseInfoDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;

/**
 * Remote API of the data a standalone tenant serves to the MSP before login.
 */
public interface STPreLoadManagement {

    void ping();

    String getFullProductName();

    String getRawTimezoneList();

    String getDefaultTimezone();

    SystemFormatsInfoDto getSystemFormatsInfo();

    boolean isSupportCurrentOS();

    boolean isUseExternalDatabase();

    SecondLicenseInfoDto getSecondLicenseInfo() throws MspManagementException;

    ResourceUsageSummaryInfo getResourceUsageSummary(String remoteTenantUuid);

    RemoteTenantUsageDto getUsageInfo() throws MspManagementException;

    byte[] getImageByPath(String path) throws MspManagementException;
}
