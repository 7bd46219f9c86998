package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.proxmox.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Site-recovery action item for Proxmox: populates the {@link OriginalInfo} of the replica VM with information from
 * the original source VM (identity, host, disk-to-storage list, pool and differential tracking options of the
 * replication job).
 */

@Component ( "SiteRecoveryProxmoxVmSetOriginalInfo" )
@Scope ( "prototype" )
public class SiteRecoveryVmSetOriginalInfo extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    // Checked outside the try, so a missing or non-VM job object is skipped, not reported as an
    // error.
    JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
    if ((replicationJobObject == null) || (!InventoryTypeService.isVm(replicationJobObject.getSourceVid())))
      return (RunSiteRecoveryActionItemResponse.skipped());

    try {
      SourceObject actionObject = request.getSiteRecoveryObject();
      // This is the replication job's source VM, i.e. the original. If it no longer exists, the
      // item succeeds without changes.
      VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, replicationJobObject.getSourceVid());
      if (vm == null)
        return (RunSiteRecoveryActionItemResponse.succeeded());

      gr.write(() -> {
        JobObject replicationJobObjectLocal = gr.reattach(replicationJobObject);
        VirtualMachine localVm = gr.reattach(vm);

        // get original info that must be restored in the recovered VM before failback
        String originalVmId = InventoryTypeService.toVid(localVm);
        String originalVmName = localVm.getName();
        String originalLuVid = InventoryTypeService.toVid(localVm.getHost());
        List<String> originalVirtualDisksAndStorages = new ArrayList<>(); // getting the virtual disks of the VM before the failover
        for (VirtualDisk currentVirtualDisk : localVm.getVirtualDisks()) {
          // Each entry has the form "name|storageVid". At the set below the entries are joined
          // with ";", e.g. "d1|s1;d2|s2". An empty list is stored as null.
          String diskToStorage = currentVirtualDisk.getName() + "|" + InventoryTypeService.toVid(currentVirtualDisk.getStorage());
          originalVirtualDisksAndStorages.add(diskToStorage);
        }

        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, actionObject.getSourceVid());
        // An existing OriginalInfo is reused. The fields set below are overwritten and any others
        // are kept.
        if (replicaVm.getOriginalInfo() == null)
          replicaVm.setOriginalInfo(new OriginalInfo());
        replicaVm.getOriginalInfo().setVid(originalVmId).setName(originalVmName).setLuVid(originalLuVid).setStorageVid((originalVirtualDisksAndStorages.size() > 0) ? String.join(";", originalVirtualDisksAndStorages) : null)
          .setPoolVid(replicationJobObjectLocal.getTargetPoolVid()) // setting the pool virtual id of the replication job object
          .setDifferentialTrackingMode(replicationJobObjectLocal.getJob().getJobOptions().getDifferentialTrackingMode())
          .setDifferentialTrackingFallbackMode(replicationJobObjectLocal.getJob().getJobOptions().getDifferentialTrackingFallbackMode())
          .setDifferentialTrackingFallbackBehavior(replicationJobObjectLocal.getJob().getJobOptions().getDifferentialTrackingFallbackBehavior());

        gr.save(replicaVm);
      });
    } catch (Exception e) {
      // An error, such as a missing replica or a failed save, fails the item, as the original info
      // that the failback needs is not stored.
      alerter.error(e);
      return (RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(false));
    }

    return (RunSiteRecoveryActionItemResponse.succeeded());
  }
}
