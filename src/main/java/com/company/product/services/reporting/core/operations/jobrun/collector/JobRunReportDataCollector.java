package com.company.product.services.reporting.core.operations.jobrun.collector;

import com.company.product.services.core.annotations.N;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Collects the data of a job or job group run report and writes it in the output types it
 * supports.
 */
public interface JobRunReportDataCollector {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    /**
     * The report of the run with the execution id when given, of the runs between the dates when
     * both are given, and of the last run otherwise.
     */
    CreateJobReportResponse create(Job job, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, @N Long jobExecutionId,
                                   @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException;

    /**
     * The report of the last runs of the jobs in the group.
     */
    CreateJobReportResponse create(@N Group group, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
                                   @N DateTime startDate, @N DateTime finishDate, boolean sendToMail) throws ReportingServiceException;
}
