/*
 * Builds a recovery point size report for one group or job and returns the generated files keyed
 * by output type. Spring calls init first, which loads every data collector and report writer bean
 * into maps. run then passes the request to create. For each collector that supports the requested
 * output type, create collects source data, builds a timestamped file name in the client's zone,
 * hands the data to the matching writer and merges the writer's files into one result. Any
 * failure, including no output at all, reaches the caller as a ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateRecoveryPointReportRequest;
import com.company.product.services.reporting.core.call.CreateRecoveryPointReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.recoverypointsize.collector.RecoveryPointSizeReportDataCollector;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CreateRecoveryPointReportOperation {

    /**
     * Used only in init to look up the strategy beans; the operation does not keep other
     * references to it.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    //fields
    private Map<String, RecoveryPointSizeReportDataCollector> collectorStrategyBeans;
    /**
     * Both maps are keyed by bean name and stay null until init runs.
     */
    private Map<String, ReportWriter> writerStrategyBeans;

    @PostConstruct
    public void init() throws Exception {
        // The two false flags leave out non-singleton beans and beans that would need eager
        // initialization, so only ready singletons become strategies.
        collectorStrategyBeans = applicationContext.getBeansOfType(RecoveryPointSizeReportDataCollector.class, false, false);
        writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
    }

    public CreateRecoveryPointReportResponse run(CreateRecoveryPointReportRequest request) throws ReportingServiceException {
        alerter.l7info("service.reporting.job.rp.size.report.request", new Object[]{request});

        // The scope from machineReadableDates is opened with true only for CSV output, and
        // try-with-resources closes it whether create returns or throws.
        try (LocaleUtils.MachineReadableDatesScope ignored = LocaleUtils.machineReadableDates(request.getOutputType() == ReportingConstants.OUTPUT_TYPE.CSV)) {
            return create(request.getId(), request.getType(), request.getClientZone(), request.getOutputType(), request.getStartDate(), request.getFinishDate());
        }
    }

    private CreateRecoveryPointReportResponse create(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
                                                     @N DateTime startDate,
                                                     @N DateTime finishDate) throws ReportingServiceException {
        try {
            Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();

            //for every initialized data collector -> generate a corresponding report
            for (RecoveryPointSizeReportDataCollector strategy : this.collectorStrategyBeans.values()) {
                // Several collectors may match the same output type; each one produces its own
                // report, and the results are merged below.
                if (strategy.supports(outputType)) {
                    SourceDataDto data = strategy.collectData(id, type, clientZone, startDate, finishDate);
                    DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
                    // The pattern is filled with the current time in the client's zone, and
                    // renderFilename is then given "_" for the name.
                    String fileName = Lang.get("service.reporting.recovery.point.pattern",
                            RenderingUtils.prettyDateEn(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7En()));
                    fileName = RenderingUtils.renderFilename(fileName, "_");
                    GeneratedReport report = generateReport(outputType, fileName, data);
                    // Target files are keyed by output type, so if two reports return the same
                    // type, the later one replaces the earlier file in the result.
                    result.putAll(report.getTargetFiles());
                }
            }
            // The result is empty when no collector supports the output type, or when the writers
            // returned no files.
            if (result.isEmpty()) {
                throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
            }
            return new CreateRecoveryPointReportResponse(new GeneratedReport(result));

        } catch (Throwable t) {
            // Every throwable is wrapped here, including the FeatureNotSupportedException above
            // and ReportingServiceExceptions from collectors, so callers always see this one type.
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Every writer that supports the type is called, in map iteration order, and only the last
     * result is kept; the method returns null when no writer matches.
     */
    private GeneratedReport generateReport(ReportingConstants.OUTPUT_TYPE outputType, String fileName, SourceDataDto data) throws ReportingServiceException {
        GeneratedReport report = null;

        for (ReportWriter writer : this.writerStrategyBeans.values()) {
            if (writer.supports(outputType)) {
                report = writer.write(fileName, outputType, data);
            }
        }
        return report;
    }
}
