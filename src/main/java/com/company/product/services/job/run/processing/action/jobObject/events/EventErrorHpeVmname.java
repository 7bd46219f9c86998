/*
 * Creates a persistent warning or error job event about a source VM. Its title is built from the
 * job type descriptor and the VM name, and its description carries a target VM name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
        uuid = "A4C81E7F52D94B06A3F0D7C5E92B4718",
        id = "error-hpe-vmname",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventErrorHpeVmname extends AbstractJobEvent {

    public EventErrorHpeVmname(Job job, Identifiable sourceVm, String targetVmName, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source VM is linked; the target is a bare name string, so it shows in the text
        // but not among the related vids.
        setRelatedVids(toVid(sourceVm));
        setL7Title("notification.error-hpe-vmname.title",
                descriptor.getName(true),
                sourceVm.getName());
        setL7Description("notification.error-hpe-vmname.text",
                targetVmName);
    }
}
