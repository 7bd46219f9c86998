package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.JobObjectSummaryService;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

/**
 * What the platforms share: transporters are read from the job's objects through the platform's
 * answers about fixed transporters (by default any transporter may read and write); a job's
 * targets, its objects' summaries and its source counts are read from the job objects and the
 * inventory; the other answers are those of a platform with no storages or backups of its own.
 */
public abstract class AbstractJobSummaryIntegration implements JobSummaryIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Lazy
    protected JobService jobService;

    @Autowired
    @Lazy
    protected JobObjectSummaryService jobObjectSummaryService;

    /**
     * Replica failover is the only job type that runs without transporters.
     */
    protected boolean isJobUsesTransporters(Job job) {
        return job.getType() != Job.TYPE.REPLICA_FAILOVER;
    }

    protected boolean areSourceTransportersFixed(Job job) {
        return false;
    }

    protected boolean areTargetTransportersFixed(Job job) {
        return false;
    }

    /**
     * The transporter that must read the source item; null when any may.
     */
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        return null;
    }

    /**
     * The transporter that must write to the target; null when any may.
     */
    protected Long getFixedTargetTransporterId(Identifiable targetLu) {
        return null;
    }

    /**
     * The size and disk count of the job's objects, and the storages they write to: the storages
     * each object's disks are mapped to (skipped disks take none), and the object's target storage
     * where a disk of it is mapped to none (it has no disk mappings, or one without a target). A
     * tape recovery that does not restore to a VM leaves dto unchanged. Every failure leaves as a
     * JobSummaryServiceException.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            if (job.getType() == Job.TYPE.RECOVERY_VMS_FROM_TAPE && !job.isRecoveryTapeBackupToVm()) {
                return;
            }
            long totalSizeKb = 0;
            int diskCount = 0;
            for (JobObject jobObject : job.getObjects()) {
                GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
                totalSizeKb += response.getCapacityInKb();
                diskCount += response.getDiskCount();
                boolean mappedToNone = jobObject.getComponentMappings().stream().noneMatch(cm -> InventoryTypeService.isVirtualDisk(cm.getSourceVid()));
                for (ComponentMapping cm : jobObject.getComponentMappings()) {
                    if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                        context.accountStorage(cm.getTargetCurrentVid());
                        mappedToNone |= cm.getTargetCurrentVid() == null;
                    }
                }
                if (mappedToNone) {
                    context.accountStorage(jobObject.getTargetStorageCurrentVid());
                }
            }
            dto.setSourcesSize(totalSizeKb).setDiskCount(diskCount);
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * The summary of a job object, or of a child job object, of the job named as the container; an
     * object whose target does not exist yet gets a target described from its mappings. Other
     * resources are refused.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            ResourceConstants.TYPE resourceType = ResourceConstants.TYPE.getByValue(InventoryTypeService.fromVid(resourceVid).getOne());
            if (resourceType != ResourceConstants.TYPE.JOB_OBJECT && resourceType != ResourceConstants.TYPE.CHILD_JOB_OBJECT) {
                throw new FeatureNotSupportedException("resource type is not supported");
            }
            if (containerVid == null || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                throw new FeatureNotSupportedException("request type is not supported");
            }
            SourceObject jobObject = InventoryUtils.getExisting(gr, resourceVid);
            return jobObjectSummaryService.createJobObjectSummary(jobObject, jobObject.getTargetVid() == null ? createMappedItemDtoForNew(jobObject) : null,
                    jeStepVid);
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * A target that does not exist yet: no vid, size or savepoints, its parent the target LU, else
     * the target storage.
     */
    private MappedItemDto createMappedItemDtoForNew(SourceObject jobObject) {
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        String targetVid = jobObject.getTargetLuVid() != null ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        Identifiable mappedTarget = targetVid == null ? null : InventoryUtils.get(gr, targetVid);
        return new MappedItemDto()
                .setName(jobObject.getTargetName())
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(mappedTarget == null ? null : mappedTarget.getName())
                .setParentVid(mappedTarget == null ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS))
                .setStorages(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES))
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0);
    }

    /**
     * The item's uuid fills both of the last two fields.
     */
    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        if (!(sourceItem instanceof SourceItem)) {
            throw new FeatureNotSupportedException("unsupported source: " + (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
        }
        String uuid = ((SourceItem) sourceItem).getUuid();
        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName(), uuid, uuid);
    }

    /**
     * The job's source items that are VM templates (VMs or their backups), and the others.
     */
    @Override
    public SourceObjectCountDto getSourceObjectCount(Job job) {
        int vmCount = 0;
        int vmTemplateCount = 0;
        for (String vid : jobService.getSourceVids(job)) {
            Identifiable item = InventoryUtils.get(gr, vid);
            if (item instanceof VmTemplateAware && ((VmTemplateAware) item).isVmTemplate()) {
                vmTemplateCount++;
            } else {
                vmCount++;
            }
        }
        return new SourceObjectCountDto(vmCount, vmTemplateCount);
    }

    @Override
    public void collectUsedTransporters(Job job, SummaryContext context, JobExecution run) throws JobSummaryServiceException {
        if (!isJobUsesTransporters(job)) {
            return;
        }
        try {
            boolean sourceFixed = areSourceTransportersFixed(job);
            boolean targetFixed = areTargetTransportersFixed(job);
            for (SourceObject sourceObject : jobService.getSourceObjects(job)) {
                if (sourceFixed) {
                    Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
                    context.accountTransporter(sourceItem == null ? null
                            : getFixedSourceTransporterId(sourceItem, sourceObject.getTargetStorageCurrentVid()), true);
                } else {
                    context.accountTransporter(null, true);
                }
                if (targetFixed) {
                    String targetLuVid = sourceObject.getTargetLuCurrentVid() != null ? sourceObject.getTargetLuCurrentVid() : sourceObject.getTargetLuVid();
                    Identifiable targetLu = targetLuVid == null ? null : InventoryUtils.get(gr, targetLuVid);
                    context.accountTransporter(targetLu == null ? null : getFixedTargetTransporterId(targetLu), false);
                } else {
                    context.accountTransporter(null, false);
                }
            }
        } catch (RuntimeException e) {
            throw new JobSummaryServiceException(e);
        }
    }

    @Override
    public boolean hasAllocatedSize(Job job) {
        return false;
    }

    @Override
    public Collection<StorageInfoDto> collectCustomStorages(List<Job> jobs) {
        return Collections.emptyList();
    }

    @Override
    public Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> countCustomBackups(List<Job> jobs) {
        return Collections.emptyMap();
    }

    /**
     * The type name of the source item.
     */
    @Override
    public String getSourceType(SourceObject sourceObject) {
        return InventoryTypeService.getTypeInfoFromVid(sourceObject.getSourceVid()).getTypeName();
    }

    @Override
    public boolean supportsJobSpeedForReplicationJob() {
        return true;
    }

    /**
     * Jobs can be merged when both let any transporter write, or both use the same fixed ones.
     */
    @Override
    public boolean canMergeTargetTransporters(Job sourceJob, Job targetJob) {
        return areTargetTransportersFixed(sourceJob) == areTargetTransportersFixed(targetJob);
    }

    /**
     * The disks of the savepoint when one is named, else of the source VM, with their capacity and
     * allocated size (a disk that reports none counts its capacity).
     */
    @Override
    public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid, Job.TYPE jobType,
                                                                 BackupObject.SOURCE_TYPE sourceType) {
        Identifiable item = InventoryUtils.get(gr, savepointVid != null ? savepointVid : sourceVid);
        List<? extends VmVirtualDisk> disks = item instanceof Savepoint ? ((Savepoint) item).getVirtualDisks()
                : item instanceof VirtualMachine ? ((VirtualMachine) item).getVirtualDisks() : null;
        if (disks == null) {
            return GetMarkedComponentsInfoResponse.NO_DATA;
        }
        long capacity = disks.stream().map(VmVirtualDisk::getCapacityInKb).filter(Objects::nonNull).mapToLong(Long::longValue).sum();
        long allocated = disks.stream().map(disk -> disk.getAllocatedInKb() != null ? disk.getAllocatedInKb() : disk.getCapacityInKb())
                .filter(Objects::nonNull).mapToLong(Long::longValue).sum();
        return new GetMarkedComponentsInfoResponse().setCapacityInKb(capacity).setAllocatedInKb(allocated).setDiskCount(disks.size());
    }
}
