package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetEventsRequest {

    private ApiConstants.TYPE type;
    private Long[] targetIds;
    private String targetVid;
    private boolean searchByFilter;
    private DataFilter filter;
    private boolean loadTotalCount;
    private boolean countAlarmSnapshot;
    private boolean countNumberEvents;
}
