package com.company.product.emulation.plugin.office365.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginSavepoint;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJobImpl;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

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
        long total = 10000000L + (long) (10000000L * Math.random());
        AbstractPluginSavepoint sp = new GenericPluginSavepoint()
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                .setName(job.getSourceItem().getName())
                .setUuid(UUID.randomUUID().toString())
                .setUncompressedSize(total)
                .setConsumedSize(repository.getCompression() == RepositoryConstants.COMPRESSION.DISABLED ? total : total / 2)
                .setSourceItemMetadata(job.getSourceItemMetadata());
        return doBackup(request, repository, job.getTargetBackupObject(), sp, sps -> new Office365PluginBackupObject().setSavepoints(sps),
                job.getSourceItem().getName(), job.getSourceType(), total, total);
    }
}
