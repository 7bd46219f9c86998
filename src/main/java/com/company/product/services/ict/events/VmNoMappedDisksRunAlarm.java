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


@EventObject(
    uuid = "791645167B336BC065A04F335E4293B7",
    id = "ict.no.mapped.disks",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class VmNoMappedDisksRunAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  // None of the source item's disks is mapped, so the run has nothing to process. The left parameter is the item's id and the right parameter is its type UUID.
  public VmNoMappedDisksRunAlarm(Job job, Identifiable item, JobTypeDescriptor describe) {
    this.objectId = item.getId();
    this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid();
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(item));
    setL7Title("notification.ict.no.mapped.disks.title", item.getName());
    setL7Description("notification.ict.no.mapped.disks.text", item.getName(), describe.getSourceObject(false));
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
