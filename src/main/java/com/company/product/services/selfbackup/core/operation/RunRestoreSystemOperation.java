package com.company.product.services.selfbackup.core.operation;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.StartRestoreSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState.MODE;
import com.company.product.services.selfbackup.core.dto.SelfBackupState.STATE;
import com.company.product.services.selfbackup.core.event.RestoreSystemFinishedEvent;
import com.company.product.services.selfbackup.core.operations.SelfBackupOperation;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Restores the product from a self-backup recovery point: downloads the export bundle from the
 * repository, decrypts it with the password when it is encrypted, and imports it.
 */
@Component
public class RunRestoreSystemOperation extends AbstractOperation {

    private static final String RESTORE_SYSTEM_VID = "self_backup_restore_system-1";

    @Autowired
    private PluginService pluginService;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    public void run(StartRestoreSystemRequest request) throws SelfBackupServiceException {
        String processUuid = UUID.randomUUID().toString();
        String failureReason = null;
        Operation operation = null;
        File downloaded = null;
        File bundle = null;
        boolean started = false;
        try {
            ProgressListener progressListener = getProgressListener();
            operation = new SelfBackupOperation(Lang.get("selfbackup.operation.restore.name"), progressListener);
            synchronized (LOCK) {
                ensureValidStateForCreate();
                selfBackupService.updateState(STATE.RUNNING, MODE.RESTORE, null, progressListener);
                started = true;
            }
            operationService.registerUnique(RESTORE_SYSTEM_VID, operation);

            RestoreSource source = loadSource(request.getSavepoint());
            SelfBackupMetadata metadata = readMetadata(source.savepoint);
            alerter.l7info("selfbackup.restore.system.start", source.repository.getName(), source.savepoint.getName(), processUuid);

            // the download covers the first 80% of the progress
            downloaded = createOutputFile();
            ProgressListener downloadListener = progressListener.withSpan(0, 80);
            GetSelfBackupRequest getRequest = new GetSelfBackupRequest(PluginDtoHelperService.toPluginType(gr, source.repository, true),
                    progress -> downloadListener.report(Math.min(100, progress / 100)),
                    progressListener::isStopped,
                    source.backupUuid, source.savepoint.getUuid(), downloaded);
            RepositoryResponse response = getPluginRepositoryService().getSelfBackup(getRequest);
            if (!response.isSuccess()) {
                throw new SelfBackupServiceException(Lang.get("selfbackup.restore.system.download.failed",
                        source.repository.getName(), String.valueOf(response.getError())));
            }
            if (progressListener.isStopped()) {
                return;
            }

            if (metadata != null && metadata.isEncrypted()) {
                if (!isMatchedPassword(metadata, request.getPassword())) {
                    throw new SelfBackupServiceException(Lang.get("selfbackup.restore.system.wrong.password"));
                }
                bundle = createOutputFile();
                decrypt(downloaded, bundle, metadata, request.getPassword());
                FileUtils.deleteQuietly(downloaded);
                downloaded = null;
            } else {
                bundle = downloaded;
                downloaded = null;
            }
            progressListener.report(90);

            File attached = maintenanceService.attachToImport(bundle, bundle.getName());
            if (attached == null) {
                throw new SelfBackupServiceException(Lang.get("selfbackup.restore.system.attach.failed"));
            }
            // the import works on its own copy
            if (!attached.equals(bundle)) {
                FileUtils.deleteQuietly(bundle);
            }
            bundle = null;
            maintenanceService.startImport(false, false, null);
            progressListener.report(100);
            alerter.eventInfo(SOURCE.SELF_BACKUP, new RestoreSystemFinishedEvent(processUuid, operation.getDurationSeconds()));
        } catch (Throwable t) {
            alerter.error(t);
            failureReason = Utils.getDescription(t);
            throw t instanceof SelfBackupServiceException e ? e : new SelfBackupServiceException(t);
        } finally {
            operationService.unregister(operation);
            FileUtils.deleteQuietly(downloaded);
            FileUtils.deleteQuietly(bundle);
            STATE state;
            if (failureReason != null || operation == null) {
                state = STATE.FAILED;
            } else {
                state = operation.isStopped() ? STATE.STOPPED : STATE.SUCCEEDED;
            }
            if (started) {
                selfBackupService.updateState(state, MODE.RESTORE, failureReason, null);
            }
        }
    }

    /**
     * Whether the password opens the recovery point; true for a recovery point that is not
     * encrypted.
     */
    public boolean isMatchedPassword(StartRestoreSystemRequest request) throws SelfBackupServiceException {
        try {
            RestoreSource source = loadSource(request.getSavepoint());
            SelfBackupMetadata metadata = readMetadata(source.savepoint);
            if (metadata == null || !metadata.isEncrypted()) {
                return true;
            }
            return isMatchedPassword(metadata, request.getPassword());
        } catch (SelfBackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * The hash is the salt followed by the password encrypted with a key made from itself and the
     * salt, with the IV of the metadata, so the password matches when it encrypts to the same
     * bytes.
     */
    private boolean isMatchedPassword(SelfBackupMetadata metadata, @N String password) throws GeneralSecurityException {
        String hash = getHash(metadata);
        if (password == null || hash == null || metadata.getIv() == null) {
            return false;
        }
        byte[] hashBytes = Base64.getDecoder().decode(hash);
        if (hashBytes.length <= AesUtils.SALT_LENGTH) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(hashBytes);
        byte[] salt = new byte[AesUtils.SALT_LENGTH];
        buffer.get(salt);
        byte[] expected = new byte[buffer.remaining()];
        buffer.get(expected);
        byte[] iv = org.apache.commons.codec.binary.Base64.decodeBase64(metadata.getIv());
        Cipher cipher;
        try {
            cipher = AesUtils.getCipherDecryptWithSalt(password, salt, iv);
            byte[] decrypted = cipher.doFinal(expected);
            return MessageDigest.isEqual(decrypted, password.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // a wrong password fails the padding check
            return false;
        }
    }

    private static @N String getHash(SelfBackupMetadata metadata) {
        return metadata.getBackupEncryptionInfo() == null ? null : metadata.getBackupEncryptionInfo().getHash();
    }

    private void decrypt(File source, File target, SelfBackupMetadata metadata, String password) throws Exception {
        byte[] salt = org.apache.commons.codec.binary.Base64.decodeBase64(metadata.getSalt());
        byte[] iv = org.apache.commons.codec.binary.Base64.decodeBase64(metadata.getIv());
        Cipher cipher = AesUtils.getCipherDecryptWithSalt(password, salt, iv);
        try (InputStream in = new CipherInputStream(Files.newInputStream(source.toPath()), cipher);
             OutputStream out = Files.newOutputStream(target.toPath())) {
            IOUtils.copy(in, out);
        }
    }

    private @N SelfBackupMetadata readMetadata(Savepoint savepoint) {
        String metadata = savepoint.getMetadata();
        if (metadata == null) {
            return null;
        }
        try {
            return SerializationUtils.getSharedGsonInstance().fromJson(metadata, SelfBackupMetadata.class);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    private RestoreSource loadSource(Savepoint savepoint) throws Exception {
        if (savepoint == null) {
            throw new SelfBackupServiceException(Lang.get("selfbackup.restore.system.no.recovery.point"));
        }
        RestoreSource source = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Savepoint sp = gr.get(Savepoint.class, savepoint.getId());
                if (sp == null) {
                    return null;
                }
                BackupObject bo = gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
                if (bo == null || bo.getRepository() == null) {
                    return null;
                }
                return (T) new RestoreSource(sp, bo.getUuid(), gr.reattach(bo.getRepository()));
            }
        });
        if (source == null) {
            throw new SelfBackupServiceException(Lang.get("selfbackup.restore.system.no.recovery.point"));
        }
        return source;
    }

    private RepositoryService getPluginRepositoryService() throws Exception {
        PluginLogServiceImpl pls = new PluginLogServiceImpl(alerter, alerterDump);
        UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pls);
        return plugin.getBackupRepositoryService();
    }

    private record RestoreSource(Savepoint savepoint, String backupUuid, BackupRepository repository) {
    }
}
