package com.company.product.services.reporting.core.call;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The recovery point size report of the job or job group (by type and id), for the period.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateRecoveryPointReportRequest {
    private Long id;
    private ResourceConstants.TYPE type;
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
    private @N DateTime startDate;
    private @N DateTime finishDate;
}
