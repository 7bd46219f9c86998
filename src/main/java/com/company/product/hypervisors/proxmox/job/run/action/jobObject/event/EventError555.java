/*
 * Builds a non-transient job event at warning severity only, whose title and description both take
 * the recovered VM name and an item string.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "error555", uuid = "7565CF09EB3E42A0888AA45EB92591B9", supportedSeverities = PlatformEventConstants.SEVERITY.WARNING, isTransient = false)
public class EventError555 extends AbstractJobEvent {
    /**
     * Unlike the other events here, job and sourceVm may be null; in that case job info and
     * related vids are left unset, while the title and description are still filled from
     * recoveredVm and item.
     */
    public EventError555(Job job, Identifiable sourceVm, String recoveredVm, String item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        if (sourceVm != null) {
            setRelatedVids(InventoryTypeService.toVid(sourceVm));
        }
        setL7Title("proxmox.event.guest.tools.not.installable.title", recoveredVm, item);
        setL7Description("proxmox.event.guest.tools.not.installable.text", recoveredVm, item);
    }
}
