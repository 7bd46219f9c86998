/*
 * Defines the persistent ict50 job event raised for a source item, allowing debug, info, warning
 * and error severities. The constructor takes the source item's id and inventory type uuid as the
 * two parameters, records the job id and the item's vid, and builds a localized title and
 * description. The title names the job descriptor and the source item; the description names the
 * checked item and its type.
 */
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

@EventObject(
  uuid = "3B56F8383208401187C8199D9DFD5420",
  id = "ict50",
  isTransient = false,
  supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
          PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}

)
public class EventIct50 extends AbstractJobEvent implements ParameterAware
{
    private Long lParam;
    private Long rParam;

    public EventIct50(Job job, Identifiable sourceItem, String item, String itemType, JobTypeDescriptor descriptor)
    {
        // Resolved from the concrete instance so rParam holds the inventory type uuid that matches
        // the id stored in lParam.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);

        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem));

        setL7Title("notification.ict50.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.ict50.text", item, itemType);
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
