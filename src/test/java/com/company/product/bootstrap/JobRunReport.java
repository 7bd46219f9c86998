package com.company.product.bootstrap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.joda.time.DateTimeZone;
import org.springframework.context.ApplicationContext;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;

/**
 * The run report of a job, as the report operation below the job facade writes it for the browser and for the mail after a run.
 */
public final class JobRunReport {

    private JobRunReport() {
    }

    /**
     * The report of the job's last run in the output type, made as the master system: the CSV file, or the text of the PDF file.
     */
    public static String text(Long jobId, ReportingConstants.OUTPUT_TYPE type) throws Exception {
        ApplicationContext context = RunningProduct.context();
        List<String> text = new ArrayList<>();
        BackupJobRun.runAs(() -> {
            File file = context.getBean(CreateJobReportOperation.class).run(context.getBean(GenericResolver.class).get(Job.class, jobId),
                DateTimeZone.UTC, type, null, null, null, false).getReport().getTargetFiles().get(type);
            if (type != ReportingConstants.OUTPUT_TYPE.PDF) {
                text.add(Files.readString(file.toPath()));
                return;
            }
            try (PDDocument pdf = Loader.loadPDF(file)) {
                text.add(new PDFTextStripper().getText(pdf));
            }
        });
        return text.get(0);
    }
}
