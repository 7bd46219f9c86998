package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "11D0A0461B7F4BBBB01718E5E0391A5E", id = "joex126", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex126 extends AbstractJobEvent {

    public EventJoex126(Job job,
            @N SiteRecoveryAction siteRecoveryAction,
            TransporterHost transporterHost,
            TransporterHost replacementTransporterHost,
            TransporterHost fixedTransporterHost,
            SourceObjectInfo srcInfo,
            JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(transporterHost), toVid(replacementTransporterHost), toVid(fixedTransporterHost), srcInfo.getVid());
        setL7Title("notification.joex126.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex126.text",
                toVid(job),
                job.getName(),
                toVid(transporterHost),
                transporterHost.getName(),
                toVid(replacementTransporterHost),
                replacementTransporterHost.getName(),
                toVid(fixedTransporterHost),
                fixedTransporterHost.getName(),
                srcInfo.getVid(),
                srcInfo.getName(),
                getSourceParentDescription(job, siteRecoveryAction));
    }
}
