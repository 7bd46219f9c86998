package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.BackupRepositorySummaryDto;

import java.util.stream.Stream;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The summary of the resources that belong to no hypervisor (the job reports ask it for the
 * backup repositories their jobs write to); the other answers are those every platform shares.
 */
@Component
public class DefaultJobSummaryIntegration extends AbstractJobSummaryIntegration {

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        if (!InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, resourceVid)) {
            return super.getSummaryInfo(containerVid, resourceVid, jeStepVid);
        }
        try {
            return createBackupRepositorySummary(InventoryUtils.getExisting(gr, resourceVid));
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * The repository's sizes and savings come from its last refreshed statistics; the bucket is
     * that of its cloud storage, when it has one.
     */
    private BackupRepositorySummaryDto createBackupRepositorySummary(BackupRepository repository) {
        BackupRepositoryStats stats = repository.getStats() != null ? repository.getStats() : new BackupRepositoryStats();
        Identifiable bucket = Stream.of(repository.getBucket(), repository.getWasabiBucket(), repository.getBackblazeBucket(),
                repository.getS3CompatibleBucket(), repository.getQuObjectBucket()).filter(b -> b != null).findFirst().orElse(null);
        return new BackupRepositorySummaryDto()
                .setType(repository.getType().name())
                .setS3StorageClass(repository.getS3StorageClass() == null ? null : repository.getS3StorageClass().name())
                .setStorageContainer(repository.getContainer() == null ? null : repository.getContainer().getName())
                .setStorageAccount(repository.getContainer() == null ? null : repository.getContainer().getDiscoveryItem().getName())
                .setBucket(bucket == null ? null : bucket.getName())
                .setFree(value(stats.getFreeSpace()))
                .setSize(value(stats.getCapacity()))
                .setAllocated(value(stats.getAllocated()))
                .setConsumed(value(stats.getConsumed()))
                .setLogicalSize(value(stats.getLogicalSize()))
                .setDataStorageType(repository.getDataStorageType() == null ? null : repository.getDataStorageType().name())
                .setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, repository.getCompression()))
                .setCompressionRatio(stats.getCompressionRatio() == null ? 0 : stats.getCompressionRatio())
                .setDeduplication(repository.getDeduplication())
                .setDeduplicationRatio(stats.getDeduplicationRatio() == null ? 0 : stats.getDeduplicationRatio());
    }

    private static long value(@N Long size) {
        return size == null ? 0L : size;
    }
}
