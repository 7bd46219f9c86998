package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Ransomware scan log page summary, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RansomwareScanLogPageSummaryDto {

    private Long infectedFileCount;
    private String antivirusName;
    private DateTime createdTime;
    private ApiConstants.SCAN_METHOD scanMethod;
    private ApiConstants.RANSOMWARE_SCAN_STATUS scanResultType;
    private Long savepointId;
    private Long backupObjectId;
    private String repositoryUuid;
    private String scanLogId;
    private DateTime savepointCreated;
}
