package com.company.product.api.services.datasecurity.report.dto.ransomware;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringRansomwareThreatDetailDto {

    private String sourceName;
    private String jobName;
    private String typeString;
    private String recoveryDateString;
    private String detectionDateString;
    private ApiConstants.RANSOMWARE_SCAN_STATUS type;
    private DateTime recoveryDate;
    private DateTime detectionDate;
}
