/*
 * Reverses the replication job object of a failed-over VM so that it replicates back the other
 * way. First it discards the dirty bitmaps of the action's source VM, and a failure there is only
 * reported. Then, in one write, it swaps the job object's source and target and drops its custom
 * state and component mappings. It rebuilds the mappings by matching disk names between the
 * replica and the original VM. Any other failure returns a failed response that cannot be retried.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.ProxmoxFailbackValidationService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover (server-side site recovery) finalization: reconfigure the replication job object of the failed over VM
 * in the reverse direction.
 * <p>
 * Source and target are swapped, the custom state is cleaned up and cleared, and the component mappings are rebuilt
 * from the disks of both VMs.
 */
@Component ( "SiteRecoveryProxmoxReconfigureReplicationJob" )
@Scope ( "prototype" )
public class SiteRecoveryReconfigureReplicationJob extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
  @Autowired
  private JobOperationUtilityService jobOperationUtilityService;
  @Autowired
  private ProxmoxFailbackValidationService proxmoxFailbackValidationService;

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

      // discard the dirty bitmaps of the replica VM; a failure here is only reported
      try {
        proxmoxFailbackValidationService.cleanupVmDirtyBitmaps(actionObject.getSourceVid(), Job.TYPE.REPLICA_FAILBACK);
      } catch (Throwable t) {
        // Catching Throwable rather than Exception means even an error from the bitmap cleanup
        // cannot stop the reconfiguration that follows.
        alerter.error(t);
      }

      JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();
      // The skip check comes after the bitmap cleanup, so the cleanup runs even when there is no
      // replication job object or its source is not a VM.
      if ((replicationJobObject == null) || (!InventoryTypeService.isVm(replicationJobObject.getSourceVid())))
        return (RunSiteRecoveryActionItemResponse.skipped());

      alerter.l7info(Lang.get("services.jobrunner.job.action.site.recovery.action.item.processing.reconfigure.replication.job", replicationJobObject.getName(), replicationJobObject.getJob().getName()), actionObject.getTargetVid());

      gr.write(() -> {
        // All edits go to this reattached instance, and it is the one saved at the end of the
        // write.
        JobObject replicationJobObjectLocal = gr.reattach(replicationJobObject);
        // The action object's source is the replica and its target is the original VM; if either
        // lookup returns null, the mappings stay empty after the clear below.
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, actionObject.getSourceVid());
        VirtualMachine originalVm = (VirtualMachine) InventoryUtils.get(gr, actionObject.getTargetVid());

        // reversing current source/target
        replicationJobObjectLocal.setSourceVid(actionObject.getTargetVid());
        // After the swap, the job's source is the action's target (the original VM) and the job's
        // target is the action's source (the replica).
        replicationJobObjectLocal.setTargetVid(actionObject.getSourceVid());

        // rebuild from scratch //

        // clean-up custom state with the dedicated job-scoped cleanup
        if (replicationJobObjectLocal.getCustomState() != null) {
          // The job is reattached from the context's object so the cleanup gets a job instance
          // that belongs to this write.
          Job job = gr.reattach(replicationJobObject.getJob());
          jobOperationUtilityService.cleanupCustomState(job, replicationJobObjectLocal);
        }
        // The custom state is nulled even when it was already null and no cleanup ran.
        replicationJobObjectLocal.setCustomState(null);

        // drop mappings
        replicationJobObjectLocal.getComponentMappings().clear();

        // create new mappings
        if ((replicaVm != null) && (originalVm != null)) {
          // Replica disk name maps to the VID of that disk's storage; if two replica disks share a
          // name, the later one overwrites the earlier.
          HashMap<String, String> dataforComponentMappingReconfigure = new HashMap<>();

          for (VirtualDisk currentReplicaDisk : replicaVm.getVirtualDisks()) {
            String diskStorageId = InventoryTypeService.toVid(currentReplicaDisk.getStorage());
            dataforComponentMappingReconfigure.put(currentReplicaDisk.getName(), diskStorageId);
          }

          for (VirtualDisk currentOriginalDisk : originalVm.getVirtualDisks()) {
            String diskinfoId = InventoryTypeService.toVid(currentOriginalDisk);
            // For example, an original disk "scsi0" maps to the storage of the replica's "scsi0".
            // An original disk with no same-named replica disk gets the fallback storage below.
            String diskStorageId = dataforComponentMappingReconfigure.get(currentOriginalDisk.getName());
            if (diskStorageId == null) // no replica disk of that name: fall back to the action's target storage
              diskStorageId = actionObject.getTargetStorageVid();

            JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
            // The configured and the current mapping type and target are set to the same values,
            // so the rebuilt mapping starts out unchanged.
            componentMapping.setSourceVid(diskinfoId).setType(ComponentMapping.MAPPING_TYPE.NORMAL).setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL).setTargetVid(diskStorageId).setTargetCurrentVid(diskStorageId);
            replicationJobObjectLocal.getComponentMappings().add(componentMapping);
          }
        }

        gr.save(replicationJobObjectLocal);
      });

      return (RunSiteRecoveryActionItemResponse.succeeded());
    } catch (Throwable t) {
      alerter.error(t);
      // The failure is marked not retryable.
      return (RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false));
    }
  }
}
