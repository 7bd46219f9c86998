package com.company.product.hypervisors.nas.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Persistent event raised when a folder that a NAS backup job maps no longer exists on the share.
 * It accepts debug, info, warning and error severities.
 */
@EventObject(
  uuid = "E0BED0E0353CF594B8CCDE80B8EE92A6",
  id = "ict44",
  isTransient = false,
  supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
          PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}

)
public class EventIct44 extends AbstractJobEvent implements ParameterAware
{
    private Long lParam;
    private Long rParam;

    public EventIct44(Job job, Identifiable sourceItem, String folder, JobTypeDescriptor descriptor)
    {
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);

        // The left parameter holds the source item's id, the right one its type's UUID.
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // The title names the job type and the share; the description names the missing folder.
        setL7Title("notification.ict44.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.ict44.text", folder);
    }

    public Long getLParam()
    {
        return lParam;
    }

    @Override
    public Long getRParam()
    {
        return rParam;
    }
}
