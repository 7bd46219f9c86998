package com.company.product.emulation.plugin.nutanix.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Emulated jobs of the Nutanix AHV plugin: a VM backup writes a savepoint of a two-core VM with
 * one disk and one NIC to the emulated repository, with the temporary snapshot of the source VM
 * reported while it runs; backup copies are those of every emulated plugin.
 */
public class NutanixJobEmulatorService extends AbstractJobEmulatorService {

    public NutanixJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        super(ls, pms, locs);
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        if (request.getJob() instanceof BackupCopyJob) {
            return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(), request.getCustomStateListener(),
                    request.getJobStopListener(), request.getJobEventListener());
        } else if (request.getJob() instanceof VmBackupJobImpl) {
            return doBackup((VmBackupJobImpl) request.getJob(), request);
        }
        throw new FeatureNotSupportedException();
    }

    private ExtendedCallResult doBackup(VmBackupJobImpl job, ExecuteJobRequest request) {
        PluginBackupRepository repository = job.getTargetBackupRepository();
        boolean locked = false;
        String sourceVmUuid = null;
        String snapshotName = null;
        boolean snapshotReported = false;
        try {
            Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = repositoryService.getMetadata(repository);
            if (metadata.getTwo() == null) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }
            locked = repositoryService.lock(repository, false);
            if (!locked) {
                return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
            }
            if (repositoryService.isDetached(repository.getUuid())) {
                return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
            }

            String spUuid = UUID.randomUUID().toString();
            sourceVmUuid = job.getSourceVm().getIdentifier();
            snapshotName = "Snapshot " + spUuid;
            request.getJobVolatileObjectListener().reportCreation(new ReportCreationRequest(Constants.TYPE.VM, sourceVmUuid,
                    Constants.TYPE.SNAPSHOT, snapshotName, RoleHint.source()));
            snapshotReported = true;
            if (request.getJobStopListener().isStopped()) {
                request.getJobProgressListener().report(new BackupFinished(null, 0L, 0L, Job.JobState.STOPPED));
                return ExtendedCallResultImpl.stopped();
            }

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // A forever-incremental repository keeps only full savepoints.
            boolean full = job.isFullBackup() || repository.getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
            NutanixPluginSavepoint sp = (NutanixPluginSavepoint) new NutanixPluginSavepoint()
                    .setMemorySize(4096L * 1024 * 1024)
                    .setCoreCount(2)
                    .setHwUuid(UUID.randomUUID().toString())
                    .setCreated(now)
                    .setType(full ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                    .setName(job.getSourceVm().getName())
                    .setUuid(spUuid)
                    .setVirtualDisks(CollectionUtils.arl(new PboDisk().setIdentifier("scsi.0").setName("scsi.0").setCapacityKb(80L * 1024 * 1024)))
                    .setVirtualNics(CollectionUtils.arl(new PboNic().setIdentifier("50:6b:8d:00:00:01").setName("nic-1")))
                    .setSourceItemMetadata(job.getSourceVmMetadata());
            addConsumedSize(sp, repository);

            BackupEmulatorMetadata md = metadata.getOne();
            AbstractPluginBackupObject existing = job.getTargetBackupObject() == null ? null : md.getMap().get(job.getTargetBackupObject().getIdentifier());
            NutanixPluginBackupObject bo;
            if (existing != null) {
                bo = (NutanixPluginBackupObject) existing;
                bo.getSavepoints().add(sp);
            } else {
                bo = new NutanixPluginBackupObject().setSavepoints(CollectionUtils.arlm(sp));
                bo.setUuid(UUID.randomUUID().toString());
                bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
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
            NutanixPluginBackupObject reported = new NutanixPluginBackupObject().setSavepoints(CollectionUtils.arl(sp));
            reported.setUuid(bo.getUuid()).setLastUpdated(bo.getLastUpdated()).setConsumedSize(bo.getConsumedSize());
            request.getJobProgressListener().report(new BackupFinished(reported, total, total * 3 / 2, Job.JobState.SUCCEEDED));
            request.getCustomStateListener().report(new byte[]{10, 11});
            request.getJobVolatileObjectListener().reportRemoval(new ReportRemovalRequest(Constants.TYPE.VM, sourceVmUuid,
                    Constants.TYPE.SNAPSHOT, snapshotName));
            snapshotReported = false;
            return ExtendedCallResultImpl.succeeded();
        } catch (Exception e) {
            log.error("Emulated Nutanix backup failed", e);
            request.getJobEventListener().create(NotificationService.ID.error17, e).post();
            return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
        } finally {
            if (locked) {
                repositoryService.unlock(repository, false);
            }
            if (snapshotReported) {
                request.getJobVolatileObjectListener().reportRemoval(new ReportRemovalRequest(Constants.TYPE.VM, sourceVmUuid,
                        Constants.TYPE.SNAPSHOT, snapshotName));
            }
        }
    }

    /**
     * Final report of an emulated backup; the backup object is null when the backup stopped.
     */
    public static class BackupFinished implements VmBackupFinishedJobStateInfo {
        private final AbstractPluginBackupObject bo;
        private final long total;
        private final long totalUncompressed;
        private final Job.JobState state;

        public BackupFinished(AbstractPluginBackupObject bo, long total, long totalUncompressed, Job.JobState state) {
            this.bo = bo;
            this.total = total;
            this.totalUncompressed = totalUncompressed;
            this.state = state;
        }

        @Override
        public AbstractPluginBackupObject getBackupObject() {
            return bo;
        }

        public long getTotalCopied() {
            return total;
        }

        public long getTotalCopiedUncompressed() {
            return totalUncompressed;
        }

        @Override
        public Job.JobState getState() {
            return state;
        }
    }
}
