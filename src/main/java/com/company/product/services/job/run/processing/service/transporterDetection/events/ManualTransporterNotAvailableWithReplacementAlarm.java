package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * Raised when a manually selected transporter cannot be used and its replacement is tried instead.
 */
@EventObject(
        uuid = "31B1DF7531044432BAB1EE7F4541F3DD",
        id = "joex117",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ManualTransporterNotAvailableWithReplacementAlarm extends AbstractJobEvent {

    public ManualTransporterNotAvailableWithReplacementAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, TransporterHost transporterHost,
                                                            @N TransporterHost replacementTransporterHost) {
        Object sourceParent = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(transporterHost), toVid(replacementTransporterHost));
        setL7Title("notification.joex117.title", sourceParent);
        setL7Description("notification.joex117.text", toVid(transporterHost), transporterHost.getName(),
                toVid(replacementTransporterHost), replacementTransporterHost == null ? null : replacementTransporterHost.getName());
    }
}
