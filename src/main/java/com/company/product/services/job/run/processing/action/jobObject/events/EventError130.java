package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "93BF5F89B69649C3BEFF09E9C6A04BB9", id = "error130", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError130 extends AbstractJobEvent {

    public EventError130(Job job, VirtualMachine vm, Boolean isSource, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(vm));
        setL7Title("notification.error130.title", descriptor.getName(true), vm.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.error130.text", toVid(job), job.getName(), toVid(vm), vm.getName(), isSource);
    }
}
