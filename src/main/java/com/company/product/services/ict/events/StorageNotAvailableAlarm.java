package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "F8DFD792C3F08B9F898B9F745594A372",
    id = "ict.storage.not.available",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class StorageNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

  private Long objectId;
  private Long rParam;

  // The left parameter is the storage's id and the right parameter is its type UUID; the source
  // item is named in the texts.
  public StorageNotAvailableAlarm(Job job, Identifiable sourceItem, NotAvailableItemInfo storageInfo, JobTypeDescriptor describe) {
    Identifiable storage = storageInfo.getItem();
    this.objectId = storage.getId();
    this.rParam = InventoryTypeService.getTypeInfoFromInstance(storage).getTypeUuid();
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(storage), InventoryTypeService.toVid(sourceItem));
    setL7Title("notification.ict.storage.not.available.title", storage.getName());
    setL7Description("notification.ict.storage.not.available.text", storage.getName(), storageInfo.getCondition(),
        sourceItem.getName(), describe.getSourceObject(false));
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
