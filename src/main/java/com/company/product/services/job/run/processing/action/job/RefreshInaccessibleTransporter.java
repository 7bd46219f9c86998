/*
 * Before a job starts, runs discovery on each transporter host that is not accessible, but only
 * when the setting system.transporter.discovery.before.job.run is true (default false). Hosts are
 * walked one by one. The job's stop flag is checked before each host, and a discovery error on one
 * host is logged without ending the loop. Any other error, including one from reading the setting
 * or listing the hosts, becomes a failed response.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation in order to refresh inaccessible transporters before job start.
 */
@Component(RefreshInaccessibleTransporter.BEAN_NAME)
@Scope("prototype")
public class RefreshInaccessibleTransporter extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RefreshInaccessibleTransporter";

    @Autowired
    private TransporterService transporterService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            // A missing setting reads as false, so the action is skipped unless it is explicitly
            // enabled.
            final boolean discoverTransportersBeforeRun = settingsService.getBooleanValue("system.transporter.discovery.before.job.run", false);
            if (!discoverTransportersBeforeRun) {
                return RunJobActionResponse.skipped();
            }
            return doRefreshInaccessibleTransporters(request.getContext());
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    private RunJobActionResponse doRefreshInaccessibleTransporters(JobRunContext jobRunContext)
            throws TransporterServiceException {

        final Collection<TransporterHost> allTransporters = transporterService.getAllTransporters();

        for (TransporterHost th : allTransporters) {
            // Checked before every host, so a stop request ends the action with a stopped response
            // before the next discovery begins; hosts already discovered keep their new state.
            if (jobRunContext.isStopped()) {
                return RunJobActionResponse.stopped();
            }
            // Accessible hosts are left untouched; only inaccessible ones get a discovery request.
            if (!th.isAccessible()) {
                final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(th);
                // Asks discovery to skip rather than fail when it cannot take its lock, and to
                // report its errors as alarms.
                discoverRequest.setSkipOnLockFail(true);
                discoverRequest.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
                try {
                    transporterService.discover(discoverRequest);
                } catch (TransporterServiceException e) {
                    // Logged per host so the remaining inaccessible hosts are still tried; such
                    // failures do not change the succeeded result.
                    alerter.error(e);
                }
            }
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.REFRESH_INACCESSIBLE_TRANSPORTERS;
    }
}
