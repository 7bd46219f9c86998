package com.company.product.api.services.ransomware.configuration;

import com.company.product.api.services.ransomware.configuration.dto.RansomwareRecoveryPointsValidationDto;
import com.company.product.api.services.ransomware.configuration.dto.RansomwareScanConfigurationDto;

/**
 * Remote API of ransomware scan configuration.
 */
public interface RansomwareScanConfigurationManagement {

    RansomwareScanConfigurationDto get() throws RansomwareScanConfigurationException;

    Long save(RansomwareScanConfigurationDto dto) throws RansomwareScanConfigurationException;

    Boolean isSelectedRecoveryPointValidForScan(RansomwareRecoveryPointsValidationDto dto) throws RansomwareScanConfigurationException;
}
