/*
 * Sends monitoring report save and delete events on to the MonitoringReportServiceIntegration that
 * matches each event's hvType. When the master tenant is enabled at startup, this instance is
 * passed to the monitoring alerter through addListenersForInstance. The two annotated handlers
 * look up the integration on each event. They report any failure to the same alerter instead of
 * rethrowing it.
 */
package com.company.product.services.datasecurity.report.core.lifecycle;

import com.company.product.services.datasecurity.report.core.events.MonitoringReportDeletedEvent;
import com.company.product.services.datasecurity.report.core.events.MonitoringReportSavedEvent;
import com.company.product.services.datasecurity.report.core.integration.MonitoringReportServiceIntegration;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MonitoringReportEventHandlingService implements TenantLifecycleAware
{
	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request)
	{
		// Enables of other tenants, and enables that are not at startup, skip this call.
		if (request.isMasterTenant() && request.isStartup())
		{
			alerter.addListenersForInstance(this);
		}
	}

	@EventListener
	private void onMonitoringReportSaved(MonitoringReportSavedEvent event) {
		try
		{
			// Data is collected before the created-report mail is sent, so a throw from
			// collectData means no mail goes out.
			integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(event.getHvType()).collectData(event.getReportId());
			integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(event.getHvType()).sendMailCreatedReport(event.getReportId());
		}
		catch (final Throwable t)
		{
			// Every Throwable, errors included, is logged here and swallowed, so the failure does
			// not leave the handler.
			alerter.error(t);
		}
	}

	@EventListener
	private void onMonitoringReportDeleted(MonitoringReportDeletedEvent event) {
		try
		{
			// The whole id list goes to the integration in one call.
			integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class).get(event.getHvType()).deleteReportData(event.getIdList());
		}
		catch (final Throwable t)
		{
			alerter.error(t);
		}
	}
}
