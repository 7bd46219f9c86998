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
    uuid = "13DED4E8611CF2FEE5D0D49D81F6D59E",
    id = "ict.source.not.available.proxy",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class SourceItemNotAvailableRunViaProxyAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  // The source item cannot be reached through the proxy transporter at the host given. The left parameter is the item's id and the right parameter is its type UUID.
  public SourceItemNotAvailableRunViaProxyAlarm(Job job, Identifiable item, String proxyHost, JobTypeDescriptor describe) {
    this.objectId = item.getId();
    this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid();
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(item));
    setL7Title("notification.ict.source.not.available.proxy.title", item.getName());
    setL7Description("notification.ict.source.not.available.proxy.text", item.getName(), proxyHost, describe.getSourceObject(false));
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
