package com.company.product.api.services.licensing;

import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensedResourceUsageDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;

import java.io.File;

/**
 * Remote API of licensing.
 */
public interface LicensingManagement {

    boolean canDo(String property, boolean defaultValue);

    LicensingStateDto getStateSnapshot() throws LicensingManagementException;

    void agreeToEula() throws LicensingManagementException;

    LicensedResourceUsageDto getResourceUsageInfo(Long excludedJobId) throws LicensingManagementException;

    LicenseInfoDto getLicenseInfo() throws LicensingManagementException;

    void updateLastViewed() throws LicensingManagementException;

    void installLicense(File file, boolean async) throws LicensingManagementException;

    void tryFullFunctionality() throws LicensingManagementException;

    void tryAllFeatures() throws LicensingManagementException;

    boolean isTryAllFeaturesActivated() throws LicensingManagementException;

    String getExpertLicensingReport() throws LicensingManagementException;
}
