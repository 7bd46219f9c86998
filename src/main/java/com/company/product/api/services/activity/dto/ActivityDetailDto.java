package com.company.product.api.services.activity.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ActivityDetailDto {

    private Long id;
    private String name;
    private String content;
    private ApiConstants.ACTIVITY_TYPE type;
    private ApiConstants.ACTIVITY_STATUS status;
    private String statusDesc;
    private String source;
    private Long sourceId;
    private String sourceType;
    private String target;
    private ApiConstants.ACTIVITY_INITIATOR initiator;
    private String initiatorName;
    private DateTime created;
    private DateTime lastRunDateTime;
    private String specificType;
    private String specificUuid;
    private String targetId;
    private RansomwareScanConfiguration.SCAN_TRIGGER_TYPE specificActivityRunType;
    private String scanServerName;
}
