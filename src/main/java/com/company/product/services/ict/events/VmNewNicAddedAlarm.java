package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@EventObject(
    uuid = "6F78DC23535A63CD3BBC710554FDA131",
    id = "ict.vm.new.nic",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
@Getter
@Accessors(chain = true)
public class VmNewNicAddedAlarm extends AbstractJobEvent {

  private final String nicVid;

  /**
   * Set when the network adapter is one the job already maps under another vid.
   */
  @Setter
  private boolean remapped;

  @Setter
  private ComponentMapping existingMapping;

  // A network adapter of the source item that the job does not map yet; the target name is the
  // item's name at the target.
  public VmNewNicAddedAlarm(Job job, VmVirtualNic nic, Identifiable sourceItem, String targetName) {
    this.nicVid = InventoryTypeService.toVid(nic);
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(nicVid, InventoryTypeService.toVid(sourceItem));
    setL7Title("notification.ict.vm.new.nic.title", sourceItem.getName());
    setL7Description("notification.ict.vm.new.nic.text", nic.getName(), sourceItem.getName(), targetName);
  }
}
