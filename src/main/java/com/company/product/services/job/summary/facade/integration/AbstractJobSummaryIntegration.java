package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.JobObjectSummaryService;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * What the platforms share: transporters are read from the job's objects through the platform's
 * answers about fixed transporters; the other answers are those of a platform with no storages or
 * backups of its own.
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

    protected abstract boolean isJobUsesTransporters(Job job);

    protected abstract boolean areSourceTransportersFixed(Job job);

    protected abstract boolean areTargetTransportersFixed(Job job);

    /**
     * The transporter that must read the source item; null when any may.
     */
    protected abstract Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid);

    /**
     * The transporter that must write to the target; null when any may.
     */
    protected abstract Long getFixedTargetTransporterId(Identifiable targetLu);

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
     * The disks of the savepoint when one is named, and their capacity.
     */
    @Override
    public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid, Job.TYPE jobType,
                                                                 BackupObject.SOURCE_TYPE sourceType) {
        Identifiable item = savepointVid == null ? null : InventoryUtils.get(gr, savepointVid);
        if (!(item instanceof Savepoint) || ((Savepoint) item).getVirtualDisks() == null) {
            return GetMarkedComponentsInfoResponse.NO_DATA;
        }
        List<Disk> disks = ((Savepoint) item).getVirtualDisks();
        long capacity = disks.stream().map(Disk::getCapacityInKb).filter(Objects::nonNull).mapToLong(Long::longValue).sum();
        return new GetMarkedComponentsInfoResponse().setCapacityInKb(capacity).setAllocatedInKb(capacity).setDiskCount(disks.size());
    }
}
