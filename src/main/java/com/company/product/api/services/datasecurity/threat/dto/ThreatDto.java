package com.company.product.api.services.datasecurity.threat.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ThreatDto {

    private Long id;
    private String sourceName;
    private ApiConstants.RANSOMWARE_SCAN_STATUS type;
    private ApiConstants.SCAN_METHOD method;
    private String jobName;
    private ApiConstants.RANSOMWARE_SCAN_DESCRIPTION description;
    private DateTime recoveryDate;
    private DateTime detectionDate;
    private Long savepointId;
    private Long backupObjectId;
    private Long backupRepositoryId;
    private String locationName;
}
