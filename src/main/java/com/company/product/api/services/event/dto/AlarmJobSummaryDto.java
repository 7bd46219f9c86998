package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class AlarmJobSummaryDto {

    private Long id;
    private String name;
    private long warnings;
    private long errors;
    private int dismissables;
    private DateTime date;
    private ApiConstants.JOB_TYPE jobType;

    public AlarmJobSummaryDto(final DateTime date, final ApiConstants.JOB_TYPE jobType, final String name, final Long id, final long warnings, final long errors, final int dismissables) {
        this.date = date;
        this.jobType = jobType;
        this.name = name;
        this.id = id;
        this.warnings = warnings;
        this.errors = errors;
        this.dismissables = dismissables;
    }

    public AlarmJobSummaryDto(final DateTime date, final Long id, final long warnings, final long errors, final int dismissables) {
        this.date = date;
        this.id = id;
        this.warnings = warnings;
        this.errors = errors;
        this.dismissables = dismissables;
    }
}
