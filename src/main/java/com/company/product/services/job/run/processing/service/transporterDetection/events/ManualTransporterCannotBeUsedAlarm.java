package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * Raised when a manually selected transporter connects to no transporter on the other side of the
 * job object.
 */
@EventObject(
        uuid = "FF79FBC891B84596ACA3C1AF20EB8A90",
        id = "joex120",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ManualTransporterCannotBeUsedAlarm extends AbstractJobEvent {

    public ManualTransporterCannotBeUsedAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, TransporterHost transporterHost,
                                              SourceObjectInfo srcInfo, JobTypeDescriptor descriptor) {
        Object sourceParent = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(srcInfo.getVid(), toVid(transporterHost));
        setL7Title("notification.joex120.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex120.text", toVid(transporterHost), transporterHost.getName(), sourceParent);
    }
}
