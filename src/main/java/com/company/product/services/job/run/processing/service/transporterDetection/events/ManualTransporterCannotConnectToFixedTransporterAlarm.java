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
 * Raised when a manually selected transporter cannot connect to the transporter fixed by the job
 * setup.
 */
@EventObject(
        uuid = "8EA3D120E0E1456FBC4357E2017B5FF2",
        id = "joex119",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ManualTransporterCannotConnectToFixedTransporterAlarm extends AbstractJobEvent {

    public ManualTransporterCannotConnectToFixedTransporterAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, TransporterHost transporterHost,
                                                                 TransporterHost fixedTransporterHost, SourceObjectInfo srcInfo,
                                                                 JobTypeDescriptor descriptor) {
        Object sourceParent = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(srcInfo.getVid(), toVid(transporterHost), toVid(fixedTransporterHost));
        setL7Title("notification.joex119.title", descriptor.getName(true), srcInfo.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex119.text", toVid(transporterHost), transporterHost.getName(),
                toVid(fixedTransporterHost), fixedTransporterHost.getName(), sourceParent);
    }
}
