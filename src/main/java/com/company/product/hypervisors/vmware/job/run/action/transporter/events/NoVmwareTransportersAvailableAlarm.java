package com.company.product.hypervisors.vmware.job.run.action.transporter.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * Raised when no transporter at all could be found for a VMware job.
 */
@EventObject(
        uuid = "56999BB2A8414FA99267D45D6C34C0EC",
        id = "vmware.no.transporters.available",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class NoVmwareTransportersAvailableAlarm extends AbstractJobEvent {

    public NoVmwareTransportersAvailableAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.vmware.no.transporters.title", getSourceParentDescription(job, siteRecoveryAction));
        setL7Description("notification.vmware.no.transporters.text", job.getName());
    }
}
