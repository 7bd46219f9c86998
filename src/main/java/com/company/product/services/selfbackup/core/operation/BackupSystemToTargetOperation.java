package com.company.product.services.selfbackup.core.operation;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.BackupSystemTargetRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Stores the product's export bundle in one repository as a new recovery point of the
 * repository's self-backup, then discovers the repository's backups so the product lists it. The
 * self-backup metadata of the recovery point tells whether the bundle is encrypted and with what
 * salt, IV and password hash.
 */
@Component
public class BackupSystemToTargetOperation extends AbstractOperation {

    @Autowired
    private PluginService pluginService;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private BackupService backupService;

    public void run(BackupSystemTargetRequest request) throws SelfBackupServiceException {
        BackupRepository br = request.getRepository();
        try {
            br = gr.reattach(br);
            alerter.l7info(Options.prefixedBy(br), "selfbackup.backup.system.to.target.start", br.getName());
            ProgressListener pl = request.getProgressListener();

            PluginBackupRepository pbr = PluginDtoHelperService.toPluginType(gr, br, true);
            // A repository keeps one self-backup; every run adds a recovery point to it.
            List<BackupObject> selfBackups = backupService.getSelfBackupObject(br);
            String backupUuid = selfBackups.isEmpty() ? UUID.randomUUID().toString() : selfBackups.getFirst().getUuid();
            DateTime created = DatetimeUtils.getCurrentDatetime();
            String createdDisplayName = RenderingUtils.prettyDate(created, LocaleUtils.getTimestampFormat3());

            CreateSelfBackupRequest createRequest = new CreateSelfBackupRequest(pbr,
                    pl == null ? null : progress -> pl.report(Math.min(100, progress / 100)),
                    pl == null ? null : pl::isStopped,
                    backupUuid,
                    request.getExportBundleFile().getAbsolutePath(),
                    created.toString(),
                    createdDisplayName,
                    toMetadata(request, br));
            RepositoryResponse response = getPluginRepositoryService().createSelfBackup(createRequest);
            if (!response.isSuccess()) {
                throw new SelfBackupServiceException(Lang.get("selfbackup.backup.system.to.target.failed",
                        br.getName(), String.valueOf(response.getError())));
            }
            // The product learns of the new recovery point from the repository itself.
            backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncFull(br));
            alerter.l7info(Options.prefixedBy(br), "selfbackup.backup.system.to.target.succeeded", br.getName());
        } catch (SelfBackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    private byte[] toMetadata(BackupSystemTargetRequest request, BackupRepository br) {
        SelfBackupMetadata metadata = new SelfBackupMetadata()
                .setEncrypted(request.isEncrypted())
                .setSalt(request.getSalt())
                .setIv(request.getIv());
        if (request.isEncrypted()) {
            metadata.setBackupEncryptionInfo(new BackupEncryptionInfo()
                    .setHash(request.getHash())
                    .setSalt(request.getSalt())
                    .setIv(request.getIv())
                    .setNeedPassword(true));
        }
        if (br.getS3StorageClass() != null) {
            metadata.setS3StorageClass(PluginConstants.S3_STORAGE_CLASS.valueOf(br.getS3StorageClass().name()));
        }
        return SerializationUtils.getSharedGsonInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }

    private RepositoryService getPluginRepositoryService() throws Exception {
        PluginLogServiceImpl pls = new PluginLogServiceImpl(alerter, alerterDump);
        UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pls);
        return plugin.getBackupRepositoryService();
    }
}
