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
    uuid = "55316B1B76DF98221AD6118E1089E9F9",
    id = "ict.source.not.available",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class SourceItemNotAvailableRunAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  // The source item of the job run is not available. The left parameter is the item's id and the right parameter is its type UUID.
  public SourceItemNotAvailableRunAlarm(Job job, Identifiable item, Hierarchical.CONDITION condition, JobTypeDescriptor describe) {
    this.objectId = item.getId();
    this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid();
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(item));
    setL7Title("notification.ict.source.not.available.title", item.getName());
    setL7Description("notification.ict.source.not.available.text", item.getName(), condition, describe.getSourceObject(false));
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
