package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.CommonUtils;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the rows of a CSV report to a file of its own in the report folder.
 */
@Component
public class CsvReportWriter implements ReportWriter {

    /**
     * The storage folder that reports are written to.
     */
    static final String REPORT_FOLDER = "report-data";

    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return ReportingConstants.OUTPUT_TYPE.CSV == outputType;
    }

    @Override
    public GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException {
        try {
            File file = CommonUtils.createUniqueFile(storageFolderService.getFolder(REPORT_FOLDER), fileName,
                    "." + ReportingConstants.OUTPUT_TYPE.CSV.getExtension());
            try (CSVWriter writer = new CSVWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8))) {
                writer.writeAll(((ReportCsvSourceDataDto) data).getRows());
            }
            return new GeneratedReport(Map.of(ReportingConstants.OUTPUT_TYPE.CSV, file));
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }
}
