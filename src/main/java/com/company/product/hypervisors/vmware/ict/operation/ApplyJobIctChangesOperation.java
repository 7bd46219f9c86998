package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies inventory changes to VMware jobs: VMs that appeared in a container of a backup or
 * replication job are added to it, and disks added to a VM are mapped. A recovery job, a
 * replication from backups and a failover action follow the backups or replicas of the jobs and
 * repositories they name as containers.
 */
@Component("VmwareApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // a job run only collects; changes are applied between runs
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }
            job = gr.reattach(job);
            switch (job.getType()) {
                case RECOVERY_VMS:
                    handleRepositoryAndJobGroupItemsMovements(job, job.getContainers(), job.getObjects(), job.getJobOptions().getExcludedVid(), reason);
                    break;
                case REPLICATION:
                    // a replication from backups takes the backups of its backup jobs and repositories, as a recovery does
                    if (Boolean.TRUE.equals(job.getFromBackup())) {
                        handleRepositoryAndJobGroupItemsMovements(job, job.getContainers(), job.getObjects(), job.getJobOptions().getExcludedVid(), reason);
                    } else {
                        addNewContainerVms(job);
                    }
                    break;
                case BACKUP:
                case REAL_TIME_REPLICATION:
                    addNewContainerVms(job);
                    break;
                default:
                    break;
            }
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
            gr.saveAndFlush(job);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications)
            throws IctServiceException {
        try {
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }
            action = gr.reattach(action);
            // a failover action follows the replicas of its replication jobs, as a Proxmox one does
            if (action.getType() == SiteRecoveryAction.TYPE.VMWARE_FAILOVER) {
                handleActionJobGroupItemsMovements(action, reason);
            }
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds the accessible VMs of the job's VMware containers that the job does not hold yet, after
     * the last position, unless they (or a parent of theirs) are excluded or are the target of one
     * of the job's objects.
     */
    private void addNewContainerVms(Job job) throws Exception {
        if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
            return;
        }
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(job);
        List<String> excludedVids = job.getJobOptions().getExcludedVid() == null ? new ArrayList<>() : job.getJobOptions().getExcludedVid();
        Set<String> knownVids = new HashSet<>();
        Set<String> targetVids = new HashSet<>();
        int lastPosition = 0;
        for (JobObject object : job.getObjects()) {
            knownVids.add(object.getSourceVid());
            if (object.getTargetVid() != null) {
                targetVids.add(object.getTargetVid());
            }
            if (object.getPosition() != null) {
                lastPosition = Math.max(lastPosition, object.getPosition());
            }
        }
        for (JobContainer container : new ArrayList<>(job.getContainers())) {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(container.getSourceVid());
            if (typeInfo == null || typeInfo.getHvType() != CommonConstants.HvType.VMWARE) {
                continue;
            }
            Identifiable sourceLu = InventoryUtils.get(gr, container.getSourceVid());
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", (Object) container.getSourceVid());
                continue;
            }
            for (VirtualMachine vm : virtualMachineService.collectChildVirtualMachines(sourceLu, excludedVids)) {
                String vid = InventoryTypeService.toVid(vm);
                if (knownVids.contains(vid) || targetVids.contains(vid) || excludedVids.contains(vid) || !vm.isAccessible()
                        || Boolean.TRUE.equals(vm.getIsReplica())) {
                    continue;
                }
                Set<String> parents = virtualMachineService.collectParents(vm);
                if (parents.stream().anyMatch(excludedVids::contains)) {
                    continue;
                }
                JobObject object = (JobObject) constructSourceObject(job, container, vid, ++lastPosition, vm.getName());
                for (VirtualDisk disk : vm.getVirtualDisks()) {
                    object.addNewComponentMapping(InventoryTypeService.toVid(disk), ComponentMapping.MAPPING_TYPE.NORMAL,
                            object.getTargetStorageVid(), null, disk.getDiskIdentifier());
                }
                job.addObject(object);
                knownVids.add(vid);
                countAppliedChange();
                alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(), vid, sourceLu.getName(), container.getSourceVid());
            }
        }
    }

    /**
     * A new source object of the container: its targets are those the container gives.
     */
    private SourceObject constructSourceObject(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName) {
        if (!(sourceParent instanceof Job)) {
            throw new FeatureNotSupportedException("unsupported source parent: " + sourceParent);
        }
        List<String> targets = sourceContainer.getTargetVid();
        Identifiable sourceItem = InventoryUtils.get(gr, sourceVid);
        JobObject object = new JobObject();
        object.setParentContainer(sourceContainer);
        object.setJob((Job) sourceParent)
                .setSourceVid(sourceVid)
                .setName(sourceItem != null ? sourceItem.getName() : null)
                .setPosition(position)
                .setTargetName(targetName)
                .setTargetLuVid(targets != null && !targets.isEmpty() ? targets.get(0) : null)
                .setTargetStorageVid(sourceContainer.getTargetStorageVid() != null ? sourceContainer.getTargetStorageVid()
                        : targets != null && targets.size() > 1 ? targets.get(1) : null);
        return object;
    }

    @Override
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
        String sourceIdentifier = null;
        Identifiable disk = InventoryUtils.get(gr, event.getDiskVid());
        if (disk instanceof VirtualDisk) {
            sourceIdentifier = ((VirtualDisk) disk).getDiskIdentifier();
        }
        if (event.isRemapped()) {
            ComponentMapping existing = event.getExistingMapping();
            sourceObject.addNewComponentMapping(event.getDiskVid(), existing.getType(), existing.getTargetVid(), existing.getTarget(), sourceIdentifier);
        } else {
            Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
            String targetVid = bestStorage != null ? InventoryTypeService.toVid((Identifiable) bestStorage) : sourceObject.getTargetStorageVid();
            sourceObject.addNewComponentMapping(event.getDiskVid(), ComponentMapping.MAPPING_TYPE.NORMAL, targetVid, null, sourceIdentifier);
        }
        return true;
    }

    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        return constructSourceObjectFromLastSavepoint(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        return constructSourceObject(sourceParent, sourceContainer, sourceVid, position, targetName);
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return constructSourceObjectInPlace(sourceParent, sourceContainer, sourceVid, position, targetName);
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return constructSourceObject(sourceParent, sourceContainer, sourceVid, position, targetName);
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer,
            String sourceVid, int position, String targetName, BackupObject bo) {
        return constructSourceObjectFromLastSavepoint(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }
}
