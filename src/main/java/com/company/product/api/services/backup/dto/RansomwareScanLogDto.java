package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Ransomware scan log, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RansomwareScanLogDto {

    private DateTime detectionDate;
    private String description;
    private ApiConstants.RANSOMWARE_SCAN_STATUS type;
    private String name;
    private Long id;
}
