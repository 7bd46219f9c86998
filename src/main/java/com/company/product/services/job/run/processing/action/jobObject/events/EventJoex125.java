package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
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

@EventObject(uuid = "7E7BCFBCB76E47C581849FAEB79B3B3F", id = "joex125", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex125 extends AbstractJobEvent {

    public EventJoex125(Job job,
            @N SiteRecoveryAction siteRecoveryAction,
            TransporterHost transporterHost,
            TransporterHost replacementTransporterHost,
            Identifiable host,
            SourceObjectInfo srcInfo,
            JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(transporterHost), toVid(replacementTransporterHost), toVid(host), srcInfo.getVid());
        setL7Title("notification.joex125.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex125.text",
                toVid(job),
                job.getName(),
                toVid(transporterHost),
                transporterHost.getName(),
                toVid(replacementTransporterHost),
                replacementTransporterHost.getName(),
                toVid(host),
                host.getName(),
                srcInfo.getVid(),
                srcInfo.getName(),
                getSourceParentDescription(job, siteRecoveryAction));
    }
}
