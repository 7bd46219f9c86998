package com.company.product.emulation.plugin.vcloud.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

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
        // A forever-incremental repository keeps only full savepoints.
        boolean full = job.isFullBackup() || repository.getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
        VcloudPluginSavepoint sp = (VcloudPluginSavepoint) new VcloudPluginSavepoint()
                .setMemorySize(4096L * 1024 * 1024)
                .setCoreCount(2)
                .setHwUuid(UUID.randomUUID().toString())
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setType(full ? RepositoryConstants.SAVEPOINT_TYPE.FULL : RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                .setName(job.getSourceVm().getName())
                .setUuid(UUID.randomUUID().toString())
                .setVirtualDisks(CollectionUtils.arl(new PboDisk().setIdentifier("scsi0:0").setName("Hard disk 1").setCapacityKb(80L * 1024 * 1024)))
                .setSourceItemMetadata(job.getSourceVmMetadata());
        addConsumedSize(sp, repository);
        long total = 100000000L;
        return doBackup(request, repository, job.getTargetBackupObject(), sp, sps -> new VcloudPluginBackupObject().setSavepoints(sps),
                job.getSourceVm().getName(), AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM, total, total * 3 / 2);
    }
}
