package com.company.product.emulation.plugin.vcloud.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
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
 * Emulated jobs of the vCloud plugin: the backup of a VM of a vApp adds a savepoint of a two-core VM
 * with one disk to its backup object in the emulated repository. No other vCloud job runs (the
 * product registers only backups of vCloud VMs).
 */
public class VcloudJobEmulatorService extends AbstractJobEmulatorService {

    public VcloudJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        if (request.getJob() instanceof VmBackupJobImpl) {
            return doBackup((VmBackupJobImpl) request.getJob(), request);
        }
        throw new FeatureNotSupportedException();
    }

    private ExtendedCallResult doBackup(VmBackupJobImpl job, ExecuteJobRequest request) {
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
            // A forever-incremental repository keeps only full savepoints.
            boolean full = job.isFullBackup() || repository.getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
            VcloudPluginSavepoint sp = (VcloudPluginSavepoint) new VcloudPluginSavepoint()
                    .setMemorySize(4096L * 1024 * 1024)
                    .setCoreCount(2)
                    .setHwUuid(UUID.randomUUID().toString())
                    .setCreated(now)
                    .setType(full ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                    .setName(job.getSourceVm().getName())
                    .setUuid(UUID.randomUUID().toString())
                    .setVirtualDisks(CollectionUtils.arl(new PboDisk().setIdentifier("scsi0:0").setName("Hard disk 1").setCapacityKb(80L * 1024 * 1024)))
                    .setSourceItemMetadata(job.getSourceVmMetadata());
            addConsumedSize(sp, repository);

            BackupEmulatorMetadata md = metadata.getOne();
            AbstractPluginBackupObject existing = job.getTargetBackupObject() == null ? null : md.getMap().get(job.getTargetBackupObject().getIdentifier());
            VcloudPluginBackupObject bo;
            if (existing != null) {
                bo = (VcloudPluginBackupObject) existing;
                bo.getSavepoints().add(sp);
            } else {
                bo = new VcloudPluginBackupObject().setSavepoints(CollectionUtils.arlm(sp));
                bo.setUuid(UUID.randomUUID().toString());
                bo.setName(job.getSourceVm().getName());
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM);
                md.addOrUpdateObject(bo);
            }
            bo.setLastUpdated(now);
            addConsumedSize(bo, repository);
            if (!repositoryService.updateRepo(repository, md).isSuccess()) {
                return ExtendedCallResultImpl.failed(false, null);
            }

            long total = 100000000L;
            request.getJobProgressListener().report(new UnfinishedJobStateInfoImpl(total, total * 3 / 2, 10000, Job.JobState.DATA_COPY, ""));
            // Only the new savepoint goes into the report; the others are already known.
            VcloudPluginBackupObject reported = new VcloudPluginBackupObject().setSavepoints(CollectionUtils.arl(sp));
            reported.setUuid(bo.getUuid()).setName(bo.getName()).setSourceType(bo.getSourceType()).setLastUpdated(now)
                    .setConsumedSize(bo.getConsumedSize());
            request.getJobProgressListener().report(new BackupFinishedJobStateInfoImpl(reported, total, total * 3 / 2, Job.JobState.SUCCEEDED));
            request.getCustomStateListener().report(new byte[]{10, 11});
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            log.error("Emulated vCloud VM backup failed", e);
            request.getJobEventListener().create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (locked) {
                repositoryService.unlock(repository, false);
            }
        }
    }
}
