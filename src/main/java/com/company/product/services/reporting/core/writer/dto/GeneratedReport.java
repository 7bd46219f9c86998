package com.company.product.services.reporting.core.writer.dto;

import com.company.product.services.reporting.core.ReportingConstants;

import java.io.File;
import java.util.Map;

import lombok.Getter;

/**
 * The files that a report was written to, one per output type.
 */
@Getter
public class GeneratedReport {

    private final Map<ReportingConstants.OUTPUT_TYPE, File> targetFiles;

    public GeneratedReport(Map<ReportingConstants.OUTPUT_TYPE, File> targetFiles) {
        this.targetFiles = targetFiles;
    }
}
