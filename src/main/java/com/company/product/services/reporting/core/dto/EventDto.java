package com.company.product.services.reporting.core.dto;

import lombok.Getter;

/**
 * An alarm raised during a job run as a report lists it.
 */
@Getter
public class EventDto {
    private final String title;
    private final String description;
    private final String date;
    private final boolean error;
    private final String scheduleName;

    public EventDto(String title, String description, String date, boolean error, String scheduleName) {
        this.title = title;
        this.description = description;
        this.date = date;
        this.error = error;
        this.scheduleName = scheduleName;
    }
}
