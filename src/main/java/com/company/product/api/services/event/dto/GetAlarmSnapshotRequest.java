package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetAlarmSnapshotRequest {

    private ApiConstants.TYPE type;
    private Long[] targetIds;
    private ApiConstants.EVENT_SEVERITY severity;
    private boolean includeDismissedItems;
    private String searchPhrase;
    private int start;
    private int pageSize;
    private String targetVid;
    private boolean summaryMode;
}
