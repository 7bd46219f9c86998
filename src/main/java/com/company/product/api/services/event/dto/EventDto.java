package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class EventDto {

    private long id;
    private String name;
    private ApiConstants.EVENT_SEVERITY severity;
    private ApiConstants.EVENT_TYPE type;
    private ApiConstants.EVENT_SOURCE source;
    private DateTime updated;
    private int progress;
    private String title;
    private String text;
    private boolean dismissible;
    private boolean dismissed;
    private EventUserInfoDto user;
    private String scheduleName;
}
