/*
 * Builds a job event about a source failing because of its host, linking the source and the host
 * by inventory id. Which description is used depends on whether MultiTenantUtils reports the host
 * as an assigned item. Such hosts get the mt921 text with no arguments, so the host name and
 * reason are left out. All other hosts get the host name and the reason passed through getReason.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F098078A8001D", id = "error142", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError142 extends AbstractJobEvent {

    // reason carries the @N annotation and goes through the inherited getReason instead of being
    // used as is.
    public EventError142(final Job job, final Identifiable sourceVm, final Identifiable host, final JobTypeDescriptor jobTypeDescriptor, @N final String reason) {
        // This flag is computed before any setter runs and only picks the description template.
        boolean isOrganizationManaged = MultiTenantUtils.isAssignedItem(host);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(host));
        setL7Title("notification.error142.title", jobTypeDescriptor.getName(true), sourceVm.getName());

        if (isOrganizationManaged) {
            setL7Description("notification.mt921.text");
        } else {
            setL7Description("notification.error142.text", host.getName(), getReason(reason));
        }
    }
}
