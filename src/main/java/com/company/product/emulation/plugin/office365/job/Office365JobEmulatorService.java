package com.company.product.emulation.plugin.office365.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginSavepoint;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJobImpl;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.BackupFinishedJobStateInfoImpl;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Emulated jobs of the Microsoft 365 plugin: the backup of an item adds a savepoint of it to its
 * backup object in the emulated repository, with made-up byte counts; a backup copy copies a
 * savepoint into another repository.
 */
public class Office365JobEmulatorService extends AbstractJobEmulatorService {

    public Office365JobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        if (request.getJob() instanceof Office365BackupJobImpl) {
            return doBackup((Office365BackupJobImpl) request.getJob(), request);
        }
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobStopListener(), request.getJobEventListener());
        }
        throw new FeatureNotSupportedException();
    }

    private ExtendedCallResult doBackup(Office365BackupJobImpl job, ExecuteJobRequest request) {
        PluginBackupRepository repository = job.getTargetBackupRepository();
        boolean locked = false;
        try {
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = repositoryService.getMetadata(repository);
            if (metadata.getTwo() == null || repositoryService.isDetached(repository.getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            locked = repositoryService.lock(repository, false);
            if (!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            if (request.getJobStopListener().isStopped()) {
                request.getJobProgressListener().report(new BackupFinishedJobStateInfoImpl(null, 0L, 0L, Job.JobState.STOPPED));
                return ExtendedCallResultImpl.stopped();
            }

            DateTime now = DatetimeUtils.getCurrentDatetime();
            long total = 10000000L + (long) (10000000L * Math.random());
            AbstractPluginSavepoint sp = new GenericPluginSavepoint()
                    .setCreated(now)
                    .setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                    .setName(job.getSourceItem().getName())
                    .setUuid(UUID.randomUUID().toString())
                    .setUncompressedSize(total)
                    .setConsumedSize(repository.getCompression() == RepositoryConstants.COMPRESSION.DISABLED ? total : total / 2)
                    .setSourceItemMetadata(job.getSourceItemMetadata());

            BackupEmulatorMetadata md = metadata.getOne();
            AbstractPluginBackupObject existing = job.getTargetBackupObject() == null ? null : md.getMap().get(job.getTargetBackupObject().getIdentifier());
            Office365PluginBackupObject bo;
            if (existing != null) {
                bo = (Office365PluginBackupObject) existing;
                bo.getSavepoints().add(sp);
            } else {
                bo = new Office365PluginBackupObject().setSavepoints(CollectionUtils.arlm(sp));
                bo.setUuid(UUID.randomUUID().toString());
                bo.setName(job.getSourceItem().getName());
                bo.setSourceType(job.getSourceType());
                md.addOrUpdateObject(bo);
            }
            bo.setLastUpdated(now);
            addConsumedSize(bo, repository);
            if (!repositoryService.updateRepo(repository, md).isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            request.getJobProgressListener().report(new UnfinishedJobStateInfoImpl(total, total, 10000, Job.JobState.DATA_COPY, ""));
            // Only the new savepoint goes into the report; the others are already known.
            Office365PluginBackupObject reported = new Office365PluginBackupObject().setSavepoints(CollectionUtils.arl(sp));
            reported.setUuid(bo.getUuid()).setName(bo.getName()).setSourceType(bo.getSourceType()).setLastUpdated(now)
                    .setConsumedSize(bo.getConsumedSize());
            request.getJobProgressListener().report(new BackupFinishedJobStateInfoImpl(reported, total, total, Job.JobState.SUCCEEDED));
            request.getCustomStateListener().report(new byte[]{10, 11});
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            log.error("Emulated Microsoft 365 backup failed", e);
            request.getJobEventListener().create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (locked) {
                repositoryService.unlock(repository, false);
            }
        }
    }
}
