package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.core.model.Hierarchical;

@EventObject(
    uuid = "81033A50C4DFE60DF35AF6A164FB8E4D",
    id = "ict.lu.not.available",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class LuNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  // The item (such as a storage) that the job needs is not available in the condition given. The left parameter is the item's id and the right parameter is its type UUID.
  public LuNotAvailableAlarm(Job job, Identifiable item, Hierarchical.CONDITION condition) {
    this.objectId = item.getId();
    this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid();
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(item));
    setL7Title("notification.ict.lu.not.available.title", item.getName());
    setL7Description("notification.ict.lu.not.available.text", item.getName(), condition, job.getName());
  }

  @Override
  public Long getLParam() {
    return objectId;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }
}
