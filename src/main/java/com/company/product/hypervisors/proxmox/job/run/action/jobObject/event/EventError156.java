/*
 * Builds a non-transient job event at warning or error severity, with the VM's name in both its
 * localized title and description, tied to the job's id and the VM's vid.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "error156", uuid = "A5B7C9D3E1F24567B89ABCDEF0123456", supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }, isTransient = false)
public class EventError156 extends AbstractJobEvent {
    // Both job and vm are dereferenced, so neither may be null, and the vm name is the only
    // argument given to the title and description keys.
    public EventError156(Job job, Identifiable vm) {
        setL7Title("proxmox.event.qemu.guest.agent.no.internet.title", vm.getName());
        setL7Description("proxmox.event.qemu.guest.agent.no.internet.text", vm.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
    }
}
