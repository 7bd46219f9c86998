/*
 * Emits a non-unique persistent job event, at debug, info, warning or error severity, that links
 * one VM and names the kind of container involved in both the title and the description.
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
        uuid = "6D800330893F4C028F7DB95A0CAFC311",
        id = "ict33",
        isTransient = false,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class EventIct33 extends AbstractJobEvent {
    // These are container labels; the containterType argument is placed unchanged into the title
    // and description, so whichever label a caller passes is shown as is.
    public static String VM_FOLDER = "VM folder";
    public static String POOL = "pool";
    public static String GROUP = "group";

	public EventIct33(Job job, Identifiable vm, JobTypeDescriptor descriptor, String containterType) {
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(toVid(vm));
        this.setL7Title("notification.ict33.title", containterType, vm.getName());
        // The description pairs the descriptor's job type name with the container type; the VM
        // name appears only in the title.
        this.setL7Description("notification.ict33.text", descriptor.getName(true), containterType);
    }
}
