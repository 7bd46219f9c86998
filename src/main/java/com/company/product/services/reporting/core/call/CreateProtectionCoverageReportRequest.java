package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTimeZone;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The protection coverage report of all hypervisor types.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateProtectionCoverageReportRequest {
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
}
