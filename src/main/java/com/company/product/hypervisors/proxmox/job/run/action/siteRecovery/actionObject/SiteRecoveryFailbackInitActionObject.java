/*
 * Fills a failback site-recovery object with its target location and per-disk component mappings,
 * so later failback steps know where each replica disk goes. Two paths are offered. One reads the
 * original-location info stored on the replica VM. The other reads the live source VM of the
 * replication job that made the replica. Both run inside a gr write, map each replica disk to a
 * target storage by disk name, and clear the single target storage field. Both then save the
 * object and put the saved copy back on the request.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.proxmox.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryFailbackInitActionObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryProxmoxFailbackInitActionObject")
@Scope("prototype")
public class SiteRecoveryFailbackInitActionObject extends AbstractSiteRecoveryFailbackInitActionObject {

  @Override
  public void collectInformationFromOriginalInfo(RunSiteRecoveryActionItemRequest request) throws Exception {
    gr.write(() -> {

      SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
      // The replica is the action object's source; a missing replica or missing original info
      // aborts the write with a localized exception.
      VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, actionObject.getSourceVid());
      if (replicaVm == null) {
        throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exists"));
      }

      OriginalInfo originalInfo = replicaVm.getOriginalInfo();
      if (originalInfo == null) {
        throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.original.location.info.not.available",
            replicaVm.getName()));
      }

      // format: diskName|storageVid;*
      String targetVids = originalInfo.getStorageVid();
      // For example, "disk0|s1;disk1|s2" gives {disk0=s1, disk1=s2}. An entry without exactly one
      // "|", such as "disk2" or "a|b|c", is dropped, and a repeated disk name keeps its last
      // value.
      Map<String, String> diskToStorageMap = new HashMap<>();
      if (targetVids != null) {
        String[] diskToStorageList = targetVids.split(";");
        for (String diskToStorage : diskToStorageList) {
          String[] parts = diskToStorage.split("\\|");
          if (parts.length == 2) {
            diskToStorageMap.put(parts[0], parts[1]);
          }
        }
      }

      List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> componentMappings = new ArrayList<>();
      // A replica disk with no entry in the map gets a null target and target-current vid.
      for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
        String sourceVid = InventoryTypeService.toVid(vd);
        String targetVid = diskToStorageMap.get(vd.getName());
        // there is always a 1:1 relation between source and target
        SiteRecoveryFailbackActionDetailsObjectComponentMapping componentMapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
        componentMapping.setSourceVid(sourceVid)
            .setTargetVid(targetVid)
            .setTargetCurrentVid(targetVid)
            .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
            .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
        componentMappings.add(componentMapping);
      }
      // The original VM becomes the target only if it is in the inventory and the hypervisor
      // reports it exists. Otherwise targetVid stays null.
      String targetVid = null;
      VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, originalInfo.getVid());
      try {
        if (sourceVm != null && hypervisorDiscoveryService.exists(sourceVm)) {
          targetVid = originalInfo.getVid();
        }
      } catch (HypervisorDiscoveryServiceException e) {
        alerter.error(e);
      }

      // Target storage is cleared because each disk's storage is carried in the component mappings
      // instead.
      actionObject.setTargetLuVid(originalInfo.getLuVid())
          .setTargetVid(targetVid)
          .setTargetPoolVid(originalInfo.getPoolVid())
          .setTargetStorageVid(null);
      actionObject.updateComponentMappings(componentMappings);
      gr.save(actionObject);
      // The saved object replaces the one on the request, so later steps work with the updated
      // mappings.
      request.setSiteRecoveryObject(actionObject);
    });
  }

  @Override
  public void collectInformationFromReplicationJob(RunSiteRecoveryActionItemRequest request, JobObject replicationJobObject) throws Exception {
    gr.write(() -> {

      SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
      JobObject replicaJobObject = gr.reattach(replicationJobObject);
      VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, actionObject.getSourceVid());
      if (replicaVm == null) {
        throw new Exception(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.replication.replica.not.exist"));
      }

      // The replication job's source VM is the failback target here, so its host, pool and disk
      // storages define where the replica goes back.
      VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.getExisting(gr, replicaJobObject.getSourceVid());
      List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> componentMappings = new ArrayList<>();
      String targetLuVid = InventoryTypeService.toVid(sourceVm.getHost());

      // Keyed by disk name; if two source disks share a name, the later one wins.
      Map<String, String> diskToStorage = new HashMap<>();
      for (VirtualDisk vd : sourceVm.getVirtualDisks()) {
        String targetVid = InventoryTypeService.toVid(vd.getStorage());
        diskToStorage.put(vd.getName(), targetVid);
      }

      // Replica disks are matched to source disks by name. A replica disk with no same-named
      // source disk gets a null target.
      for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
        String virtualDiskVid = InventoryTypeService.toVid(vd);
        String targetVid = diskToStorage.get(vd.getName());
        // there is always a 1:1 relation between source and target
        SiteRecoveryFailbackActionDetailsObjectComponentMapping componentMapping = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
        componentMapping.setSourceVid(virtualDiskVid)
            .setTargetVid(targetVid)
            .setTargetCurrentVid(targetVid)
            .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
            .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
        componentMappings.add(componentMapping);
      }
      actionObject.updateComponentMappings(componentMappings);

      actionObject.setTargetLuVid(targetLuVid);
      actionObject.setTargetPoolVid(replicaJobObject.getTargetPoolVid());
      actionObject.setTargetVid(replicaJobObject.getSourceVid());
      actionObject.setTargetStorageVid(null);
      gr.save(actionObject);
      request.setSiteRecoveryObject(actionObject);
    });
  }

}
