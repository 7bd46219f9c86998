package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies the ICT changes found for Hyper-V jobs and site recovery actions: between runs the VMs of
 * the hosts and clusters a backup or replication job holds join it; the objects of a recovery, flash
 * boot or replication-from-backups job follow the backups of its repositories and backup jobs,
 * those of a failover or failback job or action the replicas of its replication jobs; and the
 * changes found for its VMs are handled (a new disk of a replicated VM is mapped).
 */
@Component("HypervApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;

    public ApplyJobIctChangesOperation() {
        super("Hyper-V");
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        // a job run only collects; changes are applied between runs
        if (IctService.REASON.JOB_RUN.equals(reason)) {
            return;
        }
        try {
            job = gr.reattach(job);
            // a replication from backups takes the backups of its backup jobs and repositories, as a recovery does
            boolean fromBackups = job.getType() == Job.TYPE.REPLICATION && Boolean.TRUE.equals(job.getFromBackup());
            if (job.getType() == Job.TYPE.BACKUP || (job.getType() == Job.TYPE.REPLICATION && !fromBackups)) {
                addNewContainerVms(job);
            } else if (job.getType() == Job.TYPE.RECOVERY_VMS || job.getType() == Job.TYPE.FLASH_BOOT || fromBackups) {
                handleRepositoryAndJobGroupItemsMovements(job, job.getContainers(), job.getObjects(), job.getJobOptions().getExcludedVid(), reason);
            } else if (job.getType() == Job.TYPE.REPLICA_FAILOVER || job.getType() == Job.TYPE.REPLICA_FAILBACK) {
                handleJobGroupItemsMovements(job, job.getContainers(), job.getObjects(), job.getJobOptions().getExcludedVid(), false);
            }
            gr.saveAndFlush(job);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
        applyModifications(modifications);
    }

    /**
     * Adds the accessible VMs of the job's Hyper-V hosts and clusters that the job does not hold yet,
     * after the last position, unless they (or a parent of theirs) are excluded, are replicas or are
     * the target of one of the job's objects.
     */
    private void addNewContainerVms(Job job) throws Exception {
        if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
            return;
        }
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(job);
        List<String> excludedVids = job.getJobOptions().getExcludedVid() == null ? new ArrayList<>() : job.getJobOptions().getExcludedVid();
        Set<String> knownVids = new HashSet<>();
        int lastPosition = 0;
        for (JobObject object : job.getObjects()) {
            knownVids.add(object.getSourceVid());
            if (object.getTargetVid() != null) {
                knownVids.add(object.getTargetVid());
            }
            if (object.getPosition() != null) {
                lastPosition = Math.max(lastPosition, object.getPosition());
            }
        }
        for (JobContainer container : new ArrayList<>(job.getContainers())) {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(container.getSourceVid());
            if (typeInfo == null || typeInfo.getHvType() != CommonConstants.HvType.HYPERV) {
                continue;
            }
            Identifiable sourceLu = InventoryUtils.get(gr, container.getSourceVid());
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", (Object) container.getSourceVid());
                continue;
            }
            for (VirtualMachine vm : virtualMachineService.collectChildVirtualMachines(sourceLu, excludedVids)) {
                String vid = InventoryTypeService.toVid(vm);
                if (knownVids.contains(vid) || excludedVids.contains(vid) || !vm.isAccessible() || vm.isReplica()
                        || virtualMachineService.collectParents(vm).stream().anyMatch(excludedVids::contains)) {
                    continue;
                }
                job.addObject(constructSourceObject(job, container, vm, ++lastPosition));
                knownVids.add(vid);
                countAppliedChange();
                alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(), vid, sourceLu.getName(), container.getSourceVid());
            }
        }
    }

    /**
     * A new object of the container takes the targets the container gives: the repository of a
     * backup; the host and the path of a replication, each of its disks mapped to the path.
     */
    private JobObject constructSourceObject(Job job, JobContainer container, VirtualMachine vm, int position) {
        List<String> targets = container.getTargetVid() == null ? new ArrayList<>() : container.getTargetVid();
        boolean replication = job.getType() == Job.TYPE.REPLICATION;
        int storageIndex = replication ? 1 : 0;
        String targetStorageVid = container.getTargetStorageVid() != null ? container.getTargetStorageVid()
                : targets.size() > storageIndex ? targets.get(storageIndex) : null;
        JobObject object = new JobObject();
        object.setParentContainer(container);
        object.setJob(job)
                .setSourceVid(InventoryTypeService.toVid(vm))
                .setName(vm.getName())
                .setPosition(position)
                .setTargetName(vm.getName())
                .setTargetLuVid(replication && !targets.isEmpty() ? targets.get(0) : null)
                .setTargetStorageVid(targetStorageVid);
        if (replication) {
            for (VirtualDisk disk : vm.getVirtualDisks()) {
                object.addNewComponentMapping(InventoryTypeService.toVid(disk), ComponentMapping.MAPPING_TYPE.NORMAL, targetStorageVid, null,
                        disk.getDiskIdentifier());
            }
        }
        return object;
    }

    /**
     * A recovered backup goes to the host and path of the container's targets, the disks and NICs of
     * its latest recovery point mapped to the path and the network.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        Savepoint savepoint = bo.getLastSavepoint();
        return constructSourceObjectOnTargets(sourceParent, sourceContainer, sourceVid, position, targetName,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null);
    }

    /**
     * A backup boots as it would be recovered.
     */
    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, BackupObject bo) {
        return constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }

    /**
     * A backup is replicated as it would be recovered: the replica is made on the container's targets.
     */
    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer,
            String sourceVid, int position, String targetName, BackupObject bo) {
        return constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }

    /**
     * A replica fails over in place: it takes no target.
     */
    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return constructSourceObjectInPlace(sourceParent, sourceContainer, sourceVid, position, targetName);
    }

    /**
     * A replica fails back to the host and path of the container's targets, its disks and NICs mapped
     * to the path and the network.
     */
    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return constructSourceObjectOnTargets(sourceParent, sourceContainer, sourceVid, position, targetName,
                InventoryTypeService.toVidArray(vm.getVirtualDisks()), InventoryTypeService.toVidArray(vm.getVirtualNics()));
    }

    /**
     * A new object on the container's targets (host, path, network; a blank one is none): the disks
     * go to the folder of the path, which a recovery run creates, and the NICs to the network; without
     * one they are left unmapped.
     */
    private SourceObject constructSourceObjectOnTargets(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, String[] diskVids, String[] nicVids) {
        String[] targets = getContainerTargets(sourceContainer);
        String pathVid = targets[1];
        String networkVid = targets[2];
        SourceObject object = constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName, targets[0],
                pathVid, null, networkVid, null, diskVids, networkVid == null ? null : nicVids, false, null, null);
        Identifiable path = pathVid == null ? null : InventoryUtils.get(gr, pathVid);
        for (ComponentMapping mapping : object.getComponentMappings()) {
            if (path != null && InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
                mapping.setTarget(path.getName()).setTargetCurrent(path.getName());
            }
        }
        return object;
    }

    /**
     * A remapped disk keeps the type and target of its mapping; a new one goes to the best storage
     * for it, or else to the target path of the object.
     */
    @Override
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent, SourceObject sourceObject, VmNewDiskAddedAlarm event) throws Exception {
        Identifiable disk = InventoryUtils.get(gr, event.getDiskVid());
        String sourceIdentifier = disk instanceof VirtualDisk ? ((VirtualDisk) disk).getDiskIdentifier() : null;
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
}
