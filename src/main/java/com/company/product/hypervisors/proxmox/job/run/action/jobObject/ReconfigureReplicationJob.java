/*
 * Repoints a replication job at the reverse direction after a failback. It first clears dirty
 * bitmaps on the source VM and ignores any errors from that. Then, inside one write callback
 * ending in a save, it swaps the job object's source and target, drops its custom state, and
 * rebuilds its disk mappings. Each production disk is mapped to the storage of the replica disk
 * with the same name, or to the job's target storage when no replica disk has that name.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.ProxmoxFailbackValidationService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractReconfigureReplicationJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReconfigureReplicationJob.BEAN_NAME)
@Scope("prototype")
public class ReconfigureReplicationJob extends AbstractReconfigureReplicationJob {
	public static final String BEAN_NAME = "ProxmoxReconfigureReplicationJob";

	@Autowired
	private ProxmoxFailbackValidationService proxmoxFailbackValidationService;

	@Override
	public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
		try {
			SourceObject sourceObject = request.getContext().getSourceObject();
			JobObject replicationJobObject;

			// Clean up VM dirty bitmaps; errors are logged and ignored.
			try {
				proxmoxFailbackValidationService.cleanupVmDirtyBitmaps(sourceObject.getSourceVid(), Job.TYPE.REPLICA_FAILBACK);
			} catch (Throwable t) {
				alerter.error(t);
			}

			// Step 1. Reconfigure Replication job source and target objects
			replicationJobObject = request.getContext().getReplicationJobObject();
			replicationJobObject = gr.reattach(replicationJobObject);
			// A missing replication job object, or one whose source is not a VM, is skipped rather
			// than failed.
			if (replicationJobObject == null || !InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
				return RunJobObjectActionResponse.skipped();
			}
			Job replicationJob = gr.reattach(replicationJobObject.getJob());
			alerter.l7info(Lang.get("services.jobrunner.job.action.processing.reconfigure.replication.job", replicationJobObject.getName(), replicationJob.getName()), sourceObject.getTargetVid());
			// The lambda below can capture only effectively final locals, and replicationJobObject
			// is reassigned above, so a final copy is taken.
			JobObject finalReplicationJobObject = replicationJobObject;
			gr.write(() -> {
				JobObject replicationJobObjectLocal = gr.reattach(finalReplicationJobObject);

				// sourceVm comes from the failover target and replicaVm from the failover source,
				// matching the swap below.
				VirtualMachine sourceVm = InventoryUtils.get(gr, sourceObject.getTargetVid());
				VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());

				// Step 2. Swap source with target
				replicationJobObjectLocal.setSourceVid(sourceObject.getTargetVid());
				replicationJobObjectLocal.setTargetVid(sourceObject.getSourceVid());

				// Step 3. Clean up old replication driver history
				cleanupCustomState(replicationJob, replicationJobObjectLocal);
				replicationJobObjectLocal.setCustomState(null);

				// Step 4. Create flat disk mapping for the new replication job.
				// Clear old mappings.
				// Source = production VM disks
				// Target = storage of the matching replica disk
				replicationJobObjectLocal.getComponentMappings().clear();

				// Build map: replica disk name -> storage VID
				HashMap<String, String> diskToStorage = new HashMap<>();
				// If two replica disks share a name, the later one in the list overwrites the
				// earlier one's storage.
				for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
					String targetVid = InventoryTypeService.toVid(vd.getStorage());
					diskToStorage.put(vd.getName(), targetVid);
				}

				// For each production VM disk: source = disk, target = storage of the same-named replica disk,
				// or the job's target storage if there is none
				if (sourceVm != null) {
					for (VirtualDisk vd : sourceVm.getVirtualDisks()) {
						String sourceVid = InventoryTypeService.toVid(vd);
						// For example, a replica disk scsi0 on storage A gives production scsi0
						// the VID of A, while a production scsi1 with no replica of that name
						// falls back to the job's target storage.
						String targetVid = diskToStorage.get(vd.getName());
						if (targetVid == null) {
							targetVid = sourceObject.getTargetStorageVid();
						}

						JobObjectComponentMapping mapping = new JobObjectComponentMapping();
						// The planned and current type are both NORMAL and the planned and current
						// target are the same, so the new mapping starts with no pending change.
						mapping.setSourceVid(sourceVid)
							.setType(ComponentMapping.MAPPING_TYPE.NORMAL)
							.setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL)
							.setTargetVid(targetVid)
							.setTargetCurrentVid(targetVid);
						replicationJobObjectLocal.getComponentMappings().add(mapping);
					}
				}

				gr.save(replicationJobObjectLocal);
			});
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}
}
