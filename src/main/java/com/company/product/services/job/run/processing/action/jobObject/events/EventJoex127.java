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

@EventObject(uuid = "537080BD79DD4E4E9BD0B14B95C8EA35", id = "joex127", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex127 extends AbstractJobEvent {

    public EventJoex127(Job job,
            @N SiteRecoveryAction siteRecoveryAction,
            TransporterHost transporterHost,
            TransporterHost replacementTransporterHost,
            SourceObjectInfo srcInfo,
            JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(transporterHost), toVid(replacementTransporterHost), srcInfo.getVid());
        setL7Title("notification.joex127.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex127.text",
                toVid(job),
                job.getName(),
                toVid(transporterHost),
                transporterHost.getName(),
                toVid(replacementTransporterHost),
                replacementTransporterHost.getName(),
                srcInfo.getVid(),
                srcInfo.getName(),
                getSourceParentDescription(job, siteRecoveryAction));
    }
}
