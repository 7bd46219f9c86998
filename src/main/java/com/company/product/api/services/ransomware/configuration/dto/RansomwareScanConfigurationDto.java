package com.company.product.api.services.ransomware.configuration.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class RansomwareScanConfigurationDto {

    private ApiConstants.RANSOMWARE_SCAN_CONFIGURATION_STATE state;
    private Long id;
    private ApiConstants.SCAN_MODE scanMode;
    private ApiConstants.SCAN_METHOD scanMethod;
    private Long scanTimeOut;
    private ApiConstants.SCAN_TRIGGER_TYPE triggerType;
    private ScheduleDto schedule;
    private DateTime startDate;
    private DateTime endDate;
    private Long scanServerId;
    private Integer autoRetryFailedSavepoints;
    private Integer retryInterval;
    private boolean ransomwareSupportedPlatformDiscovered;
    private boolean scanServerAvailable;
}
