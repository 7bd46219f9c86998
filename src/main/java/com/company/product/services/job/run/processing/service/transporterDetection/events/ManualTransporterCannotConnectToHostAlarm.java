package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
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
 * Raised when a manually selected transporter cannot reach the host of a job object.
 */
@EventObject(
        uuid = "EA6D1AB0EE504443A5B0688784013101",
        id = "joex118",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ManualTransporterCannotConnectToHostAlarm extends AbstractJobEvent {

    public ManualTransporterCannotConnectToHostAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, TransporterHost transporterHost,
                                                     Identifiable host, SourceObjectInfo srcInfo, JobTypeDescriptor descriptor) {
        Object sourceParent = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(srcInfo.getVid(), toVid(transporterHost), toVid(host));
        setL7Title("notification.joex118.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex118.text", toVid(transporterHost), transporterHost.getName(), toVid(host), host.getName(),
                sourceParent);
    }
}
