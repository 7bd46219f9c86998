package com.company.product.hypervisors.nutanix.volatiles;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.integration.VolatileObjectEventParameters;

public class NutanixVolatileObjectPluginEventListener extends AbstractPluginEventListener {
    private final Job job;
    private final CommonConstants.HvType hvType;
    private final String sourceItemVid;
    private final EventConstants.ACTIVITY activity;

    public NutanixVolatileObjectPluginEventListener(EventConstants.SOURCE defaultSource,
                                                IntegrationLocatorService integrationLocator,
                                                Alerter alerter,
                                                AccountInfo accountInfo,
                                                @N Job job,
                                                @N String sourceItemVid,
                                                @N EventConstants.ACTIVITY activity) {
        // The Nutanix integration is always used, whatever hypervisor type the job reports.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.NUTANIX), alerter, accountInfo);
        this.job = job;
        // The job, VM id and activity may each be null, since remove passes null when the job,
        // stored data or VM lookup is missing. The type then stays null.
        this.hvType = job == null ? null : job.getHvType();
        this.sourceItemVid = sourceItemVid;
        this.activity = activity;
    }

    @Override
    protected EventParameters getEventParameters() {
        return new VolatileObjectEventParameters(job, hvType, sourceItemVid, activity);
    }
}
