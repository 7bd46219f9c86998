/*
 * Adapts the shared monitoring-report integration to ransomware data, forwarding each call to one
 * of three injected collaborators. Saving, summaries, threat details and report export go to
 * ransomwareReportService. Group lookup, report counting and row deletion go through the
 * GenericResolver, and the existing-report lookup goes to monitoringReportDao. Most methods catch
 * every Throwable and rethrow it as MonitoringReportServiceIntegrationException, so callers see
 * one checked type. The exceptions are save and getReportSummary, which let their errors propagate
 * as thrown. The class keeps no state of its own beyond the injected beans.
 */
package com.company.product.services.datasecurity.report.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSummaryDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.monitoring.report.core.dao.MonitoringReportDao;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.datasecurity.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.datasecurity.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.datasecurity.report.core.exception.MonitoringReportServiceException;
import com.company.product.services.datasecurity.report.core.integration.AbstractMonitoringReportServiceIntegration;
import com.company.product.services.datasecurity.report.core.integration.MonitoringReportServiceIntegrationException;
import com.company.product.services.datasecurity.report.core.model.MonitoringReport;
import com.company.product.services.datasecurity.report.core.model.MonitoringReportGroup;
import com.company.product.services.datasecurity.report.core.model.ransomware.RansomwareMonitoringReportDetail;
import com.company.product.services.datasecurity.report.core.model.ransomware.RansomwareMonitoringReportSummary;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RansomwareMonitoringReportServiceIntegration extends AbstractMonitoringReportServiceIntegration {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;

	@Autowired
	private RansomwareReportService ransomwareReportService;

	@Autowired
	private MonitoringReportDao monitoringReportDao;

	@Override
	public void save(SaveMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException, MonitoringReportServiceException {
		// The request is passed through unchanged, and no exception from the service is wrapped
		// here.
		ransomwareReportService.saveRansomwareReport(request);
	}

	@Override
	public MonitoringReportGroupDto getGroup(final String vid) throws MonitoringReportServiceIntegrationException {
		try {
			// If the vid resolves to an object that is not a MonitoringReportGroup, the
			// ClassCastException is caught below and wrapped like any other failure.
			MonitoringReportGroup group = (MonitoringReportGroup)InventoryUtils.get(gr, vid);
			// An unknown vid yields null rather than an exception, so callers must null-check the
			// result.
			if (group == null) {
				return null;
			}
			// The type is always set to RANSOMWARE and is not read from the stored group.
			return new MonitoringReportGroupDto()
					.setVid(vid)
					.setName(group.getName())
					.setAdded(group.getAdded())
					.setUpdated(group.getUpdated())
					.setHvType(ApiConstants.MONITORING_TYPE.RANSOMWARE);
		} catch (Throwable t) {
			throw new MonitoringReportServiceIntegrationException(t);
		}
	}

	@Override
	public MonitoringReportSummaryDto getReportSummary(String vid) throws MonitoringReportServiceIntegrationException {
		// Only the Long half of the pair is used, and the String half is ignored. Any failure here
		// escapes unwrapped because there is no try block.
		Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
		return ransomwareReportService.getReportSummary(typeInfo.getTwo());
	}

	@Override
	public Integer getMonitoringReportCount() throws MonitoringReportServiceIntegrationException {
		try {
			// Counts stored instances of the MonitoringReport class through the resolver.
			return gr.getInstanceCount(MonitoringReport.class);
		} catch (Throwable t) {
			throw new MonitoringReportServiceIntegrationException(t);
		}
	}

	@Override
	public ListResult getRansomwareThreatDetail(DataFilter filter) throws MonitoringReportServiceIntegrationException {
		try {
			ListResult list = ransomwareReportService.getRansomwareThreatDetail(filter);
			// A new ListResult is built from the service result's total and list. A null result
			// from the service throws NullPointerException, which is then wrapped.
			return new ListResult(list.getTotalCount(), list.getList());
		} catch (Throwable t) {
			throw new MonitoringReportServiceIntegrationException(t);
		}
	}

	@Override
	public CreateReportResponse createReport(CreateMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
		try {
			return ransomwareReportService.exportRansomwareReport(request);
		} catch (Throwable t) {
			throw new MonitoringReportServiceIntegrationException(t);
		}
	}

	@Override
	public void deleteReportData(List<Long> idList) throws MonitoringReportServiceIntegrationException {
		try {
			// Summary rows are removed before detail rows. Both are matched on the "reportId"
			// attribute against every id in idList.
			gr.removeByAttribute(RansomwareMonitoringReportSummary.class, null, "reportId", idList);
			gr.removeByAttribute(RansomwareMonitoringReportDetail.class, null, "reportId", idList);
		} catch (Throwable t) {
			throw new MonitoringReportServiceIntegrationException(t);
		}
	}

	@Override
	public List<MonitoringReportDto> getExistReports(MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceIntegrationException {
		try {
			// Only sourceVids is read from the request; hvType is not used. A null array makes
			// Arrays.asList throw, and that exception is wrapped below.
			return monitoringReportDao.getMonitoringReportsBySourceVids(Arrays.asList(request.getSourceVids()), true);
		} catch (Throwable t) {
			throw new MonitoringReportServiceIntegrationException(t);
		}
	}

	@Override
	protected List<String> getReportSourceNames(final MonitoringReport report) {
		// Returns an empty list for every report, so this type contributes no source names.
		return Collections.emptyList();
	}

}
