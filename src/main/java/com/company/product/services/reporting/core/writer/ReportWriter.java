package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

/**
 * Writes report data to files of the output types it supports.
 */
public interface ReportWriter {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    /**
     * Writes the data as a file named after the file name, with the extension of the output type.
     */
    GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException;
}
