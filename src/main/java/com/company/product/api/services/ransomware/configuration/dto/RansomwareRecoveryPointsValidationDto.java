package com.company.product.api.services.ransomware.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class RansomwareRecoveryPointsValidationDto {

    private ApiConstants.RANSOMWARE_SCAN_STATUS scanStatus;
    private Long id;
    private DateTime startDate;
    private DateTime endDate;
}
