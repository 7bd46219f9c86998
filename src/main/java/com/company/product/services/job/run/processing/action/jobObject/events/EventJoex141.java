/*
 * Creates a persistent warning or error job event about one source VM. Its title combines the
 * lowercased job type name, the VM name and the descriptor's target object, while the description
 * repeats only the VM name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
        uuid="8C7726B27F3642DA8D4DC7298F9D06BD",
        id="joex141",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventJoex141 extends AbstractJobEvent {

    public EventJoex141(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor) {
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // The source VM is the only related vid.
        this.setRelatedVids(toVid(sourceVm));

        // The job type name is lowercased before insertion, while the target object text is used
        // exactly as the descriptor returns it.
        this.setL7Title("notification.joex141.title",
                Lang.lowercase(descriptor.getName(true)),
                sourceVm.getName(),
                descriptor.getTargetObject(false));
        this.setL7Description("notification.joex141.text", sourceVm.getName());
    }
}
