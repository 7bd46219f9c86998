/*
 * Prepares a replica-failback job object by setting its target host, target VM, pool and per-disk
 * storage mappings from one of two sources. collectInformationFromOriginalInfo reads the
 * OriginalInfo that ApplyOriginalInfoToTargetObject stored on the replica VM.
 * collectInformationFromReplicationJob reads the live source VM and the replication job object
 * instead. Both run in a gr write, match replica disks to storages by disk name, save the source
 * object and put it back on the request context so later actions see the update.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.hypervisors.proxmox.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping.MAPPING_TYPE;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractFailbackInitJobObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackInitJobObject.BEAN_NAME)
@Scope("prototype")
public class FailbackInitJobObject extends AbstractFailbackInitJobObject {

    public static final String BEAN_NAME = "ProxmoxFailbackInitJobObject";

    @Override
    public void collectInformationFromOriginalInfo(RunJobObjectActionRequest request) throws Exception {
        // The source object's source vid is the replica. A missing replica or missing OriginalInfo
        // throws a localized exception, so nothing is saved.
        gr.write(() -> {

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            // Get existing replica vm
            VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (replicaVm == null) {
                throw new Exception(Lang
                        .get("services.jobrunner.job.action.processing.replication.replica.not.exist"));
            }
            OriginalInfo originalInfo = replicaVm.getOriginalInfo();
            if (originalInfo == null) {
                throw new Exception(Lang.get(
                        "services.jobrunner.job.action.processing.replication.original.location.info.not.available",
                        replicaVm.getName()));
            }

            // Create virtual disk mapping using original info
            String targetVids = originalInfo.getStorageVid();
            // Retrieve the relation between the proxmox disk name and the storage
            // that contains the associated disk image
            Map<String, String> diskToStorageMap = new HashMap<String, String>();
            // A null storage string leaves the map empty, so every mapping below gets a null
            // target.
            if (targetVids != null) {
                String[] diskToStorageList = targetVids.split(";");

                for (String diskToStorage : diskToStorageList) {
                    // "scsi0|A;scsi1|B" gives {scsi0→A, scsi1→B}. An entry without "|" throws here
                    // on index 1, and a repeated disk name keeps the last storage.
                    diskToStorageMap.put(diskToStorage.split("\\|")[0], diskToStorage.split("\\|")[1]);
                }
            }

            List<JobObjectComponentMapping> componentMappings = new ArrayList<>();
            // Disks are read from a reattached copy of the replica within this write.
            VirtualMachine localReplicaVm = gr.reattach(replicaVm);
            for (VirtualDisk vd : localReplicaVm.getVirtualDisks()) {
                String sourceVid = InventoryTypeService.toVid(vd);
                // A replica disk whose name is absent from the stored pairs gets a mapping with a
                // null target.
                String targetVid = diskToStorageMap.get(vd.getName());
                JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
                componentMapping.setSourceVid(sourceVid).setTargetVid(targetVid).setTargetCurrentVid(targetVid)
                        .setType(MAPPING_TYPE.NORMAL).setTypeCurrent(MAPPING_TYPE.NORMAL);
                componentMappings.add(componentMapping);
            }

            // Set information from original info (only if the original vm exists)
            String targetVid = null;
            // The target VM is set only when discovery reports the original VM still exists; a
            // discovery error is reported and leaves the target vid null.
            VirtualMachine sourceVm = InventoryUtils.get(gr, originalInfo.getVid());
            try {
                if (hypervisorDiscoveryService.exists(sourceVm)) {
                    targetVid = originalInfo.getVid();
                }
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
            }
            // The single target storage is cleared because per-disk storages now live in the
            // component mappings.
            sourceObject.setTargetLuVid(originalInfo.getLuVid())
                    .setTargetVid(targetVid).setTargetPoolVid(originalInfo.getPoolVid())
                    .setTargetStorageVid(null).updateComponentMappings(componentMappings);

            gr.save(sourceObject);
            request.getContext().setSourceObject(sourceObject);
        });
    }

    /**
     * sourceVid names the VM to fail back onto. Unlike the OriginalInfo path, its existence is not
     * checked through discovery, and it becomes the target vid directly.
     */
    @Override
    public void collectInformationFromReplicationJob(RunJobObjectActionRequest request, String sourceVid)
            throws Exception {

        gr.write(() -> {

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            SourceObject replicaJobObject = gr.reattach(request.getContext().getReplicationJobObject());

            // Get existing replica vm
            VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (replicaVm == null) {
                throw new Exception(Lang
                        .get("services.jobrunner.job.action.processing.replication.replica.not.exist"));
            }

            // Get existing source vm
            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceVid);

            // Old mappings are cleared before the new ones are built, so none from a previous run
            // remain.
            sourceObject.getComponentMappings().clear();
            List<JobObjectComponentMapping> componentMappings = new ArrayList<>();

            // Collect host and storage information
            String targetLuVid = InventoryTypeService.toVid(sourceVm.getHost());
            // Maps each source disk name to its storage vid, for example scsi0→S1, so the
            // replica's scsi0 below is mapped to S1.
            Map<String, String> diskToStorage = new HashMap<String, String>();
            for (VirtualDisk vd : sourceVm.getVirtualDisks()) {
                String targetVid = InventoryTypeService.toVid(vd.getStorage());
                diskToStorage.put(vd.getName(), targetVid);
            }

            // Create virtual disk mapping
            for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                String virtualDiskVid = InventoryTypeService.toVid(vd);
                // A replica disk with no source disk of the same name gets a null target.
                String targetVid = diskToStorage.get(vd.getName());
                JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
                componentMapping.setSourceVid(virtualDiskVid).setTargetVid(targetVid).setTargetCurrentVid(targetVid)
                        .setType(MAPPING_TYPE.NORMAL).setTypeCurrent(MAPPING_TYPE.NORMAL);
                componentMappings.add(componentMapping);
            }

            // set information from replication job object
            sourceObject.updateComponentMappings(componentMappings).setTargetLuVid(targetLuVid)
                    .setTargetPoolVid(replicaJobObject.getTargetPoolVid()).setTargetVid(sourceVid)
                    .setTargetStorageVid(null);
            gr.save(sourceObject);
            request.getContext().setSourceObject(sourceObject);
        });
    }

}
