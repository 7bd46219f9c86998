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
 * Raised when a manually selected transporter is not available and no replacement may be used.
 */
@EventObject(
        uuid = "5EEFD4A6DC8847A38A500FDC64F82F25",
        id = "joex116",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ManualTransporterNotAvailableAlarm extends AbstractJobEvent {

    public ManualTransporterNotAvailableAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, TransporterHost transporterHost) {
        Object sourceParent = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(transporterHost));
        setL7Title("notification.joex116.title", sourceParent);
        setL7Description("notification.joex116.text", toVid(transporterHost), transporterHost.getName());
    }
}
