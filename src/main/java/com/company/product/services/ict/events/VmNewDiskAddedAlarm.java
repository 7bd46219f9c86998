package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@EventObject(
    uuid = "63A759939C4402D2BC786CEDDC3C2A4A",
    id = "ict.vm.new.disk",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
@Getter
@Accessors(chain = true)
public class VmNewDiskAddedAlarm extends AbstractJobEvent {

  private final String diskVid;

  /**
   * Set when the disk is one the job already maps under another vid; the job then keeps that
   * mapping for it.
   */
  @Setter
  private boolean remapped;

  @Setter
  private ComponentMapping existingMapping;

  // A disk of the source item that the job does not map yet; applying the change maps it.
  public VmNewDiskAddedAlarm(Job job, VmVirtualDisk disk, Identifiable sourceItem, JobTypeDescriptor describe) {
    this.diskVid = InventoryTypeService.toVid(disk);
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(diskVid, InventoryTypeService.toVid(sourceItem));
    setL7Title("notification.ict.vm.new.disk.title", sourceItem.getName());
    setL7Description("notification.ict.vm.new.disk.text", disk.getName(), sourceItem.getName(), describe.getSourceObject(false));
  }
}
