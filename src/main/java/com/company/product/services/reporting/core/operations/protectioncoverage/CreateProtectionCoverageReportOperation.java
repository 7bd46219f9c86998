/*
 * Builds the protection coverage report for one output type by running every collector bean that
 * supports it and passing each collected data set to a matching writer bean. Both bean maps are
 * filled once in init and then only read, so run depends on init having run first. For each
 * supporting collector, its item counts are summed and its generated files are merged into one map
 * keyed by output type. That map goes into the response together with the two totals.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.protectioncoverage.collector.ProtectionCoverageDataCollector;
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
public class CreateProtectionCoverageReportOperation {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	
	@Autowired
	private ApplicationContext applicationContext;
	
	private Map<String, ProtectionCoverageDataCollector> collectorStrategyBeans;
	private Map<String, ReportWriter> writerStrategyBeans;
	
	/**
	 * Takes only singleton beans of each type and passes false for eager initialization; the maps
	 * are keyed by bean name and are what create and generateProtectionCoverageReport iterate
	 * over.
	 */
	@PostConstruct
	public void init() throws Exception {
		collectorStrategyBeans = applicationContext.getBeansOfType(ProtectionCoverageDataCollector.class, false, false);
		writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
	}
	
	public CreateProtectionCoverageReportResponse run(CreateProtectionCoverageReportRequest request) throws ReportingServiceException {
		alerter.l7info("service.reporting.job.protection.coverage.report", new Object[] { request });
		// For CSV output, dates are rendered in machine-readable form; try-with-resources keeps
		// this scope open only while create runs and closes it when the block exits, also on
		// exceptions.
		try (LocaleUtils.MachineReadableDatesScope ignored = LocaleUtils.machineReadableDates(request.getOutputType() == ReportingConstants.OUTPUT_TYPE.CSV)) {
			return create(request.getClientZone(), request.getOutputType());
		}
	}  
	
	private CreateProtectionCoverageReportResponse create(DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {

		try {
			// Keyed by output type, so when several collectors support the same type, the files of
			// a later collector replace those of an earlier one under the same key.
			Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();
			
			int totalItemAmount = 0;
			int protectedItemAmount = 0;
			
			// Collectors are visited in bean map order, and each one's data goes straight to a
			// writer before the next collector runs.
			for (ProtectionCoverageDataCollector strategy : collectorStrategyBeans.values()) {
				if (strategy.supports(outputType)) {
					SourceDataDto data = strategy.collectData(outputType, clientZone);
					
					protectedItemAmount += strategy.getProtectedItemAmount(data);
					totalItemAmount += strategy.getTotalItemAmount(data);
					
					GeneratedReport report = generateProtectionCoverageReport(clientZone, outputType, data);
					result.putAll(report.getTargetFiles());
				}
			}
	
			// An empty map, for example when no collector supports the type, raises
			// FeatureNotSupportedException, which the catch below turns into a
			// ReportingServiceException like every other failure.
			if (result.isEmpty()) {
				throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
			}
			
			return new CreateProtectionCoverageReportResponse(new GeneratedReport(result), totalItemAmount, protectedItemAmount);
		} catch (Throwable t) {
			throw new ReportingServiceException(t);
		}
	}

	private GeneratedReport generateProtectionCoverageReport(DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException {
		
		// The file name is stamped with the current time in the client's zone, built from a
		// localized pattern, and passed through renderFilename with "_" as its second argument.
		DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
		String reportTimestamp = RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En());
		
		String fileName = Lang.get("service.reporting.pc.file.pattern", new Object[] { reportTimestamp });
		fileName = RenderingUtils.renderFilename(fileName, "_");
		
		GeneratedReport report = null;
		// Every writer is asked; if several support the type, the report of the last one in map
		// order is kept, and if none does, the method returns null.
		for (ReportWriter writer : writerStrategyBeans.values()) {
			if (writer.supports(outputType)) {
				report = writer.write(fileName, outputType, data);
			}
		}
		return report;
	}

}
