package com.company.product.api.services.msptenantdata.tenantevent.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class TenantEventDto {

    private Long eventId;
    private String eventName;
    private String title;
    private String description;
    private ApiConstants.EVENT_TYPE eventType;
    private ApiConstants.EVENT_SEVERITY severity;
    private ApiConstants.EVENT_SOURCE source;
    private boolean dismissed;
    private boolean dismissible;
    private Long initiatedById;
    private DateTime added;
    private DateTime updated;
    private Long lParam;
    private Long rParam;

    /**
     * An event lacking any value that storing it requires is invalid.
     */
    public boolean invalid() {
        return eventId == null || eventType == null || severity == null || source == null || added == null
                || updated == null;
    }
}
