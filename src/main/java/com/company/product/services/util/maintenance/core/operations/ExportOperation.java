package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.interfaces.ProductMigrationAware;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Makes the configuration export bundle: a zip with metadata.txt (the bundle's metadata as JSON)
 * and the data of every migration module in its folder. With a protection password, the zip is
 * encrypted (16-byte salt, 16-byte IV, then the AES cipher text). Without "online", the master
 * tenant is stopped while the data is collected and written. One bundle is kept at a time.
 */
@Component
public class ExportOperation extends AbstractMigrationOperation {

    static final String BUNDLE_FOLDER = "backup-data";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private MessageNotificationService messageNotificationService;

    private final Object LOCK = new Object();
    private ExportState state = new ExportState();

    public ExportState getExportState() {
        synchronized (LOCK) {
            return new ExportState().setState(state.getState()).setFailureReason(state.getFailureReason()).setExportBundle(state.getExportBundle());
        }
    }

    private Map<String, ProductMigrationAware> getModules() {
        return applicationContext.getBeansOfType(ProductMigrationAware.class, false, false);
    }

    public EstimateExportBundleResponse estimateExportBundle() throws MaintenanceServiceException {
        try {
            BigInteger size = BigInteger.ZERO;
            for (ProductMigrationAware module : getModules().values()) {
                size = size.add(module.estimateSize());
            }
            return new EstimateExportBundleResponse(size);
        } catch (Exception e) {
            throw new MaintenanceServiceException(e);
        }
    }

    /**
     * Makes the bundle now; returns it, or null when making it failed (the export state then
     * tells why).
     */
    public File createExportBundle(CreateExportBundleRequest request) throws MaintenanceServiceException {
        synchronized (LOCK) {
            if (state.getState() == ExportState.STATE.RUNNING) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.already.running"));
            }
            FileUtils.deleteQuietly(state.getExportBundle());
            state = new ExportState().setState(ExportState.STATE.RUNNING);
        }

        File bundle = null;
        String failureReason = null;
        boolean masterStopped = false;
        try {
            File folder = storageFolderService.getFolder(BUNDLE_FOLDER);
            String name = RenderingUtils.renderFilename("export-bundle-" + DatetimeUtils.getCurrentDatetime().toString("yyyy-MM-dd-HH-mm-ss") + ".zip", "-");
            bundle = new File(folder, name);
            alerter.l7info("services.maintenance.export.start", bundle.getAbsolutePath());

            if (!request.isOnline() && MultitenancyInfoService.isMasterTenantEnabled()) {
                multitenancyService.setMasterTenantState(false, STATE_CHANGE_REASON.EXPORT);
                masterStopped = true;
            }
            writeBundle(bundle);
            if (request.getProtectionPasswordId() != null) {
                encrypt(bundle, credentialService.get(request.getProtectionPasswordId()));
            }
            alerter.l7info("services.maintenance.export.done", bundle.getAbsolutePath(), RenderingUtils.prettyBytes(bundle.length()));
        } catch (Throwable t) {
            alerter.error(t);
            failureReason = t.getMessage() != null ? t.getMessage() : t.toString();
            FileUtils.deleteQuietly(bundle);
            bundle = null;
        } finally {
            if (masterStopped) {
                try {
                    multitenancyService.setMasterTenantState(true, STATE_CHANGE_REASON.EXPORT);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            synchronized (LOCK) {
                state = failureReason == null
                    ? new ExportState().setState(ExportState.STATE.SUCCEEDED).setExportBundle(bundle)
                    : new ExportState().setState(ExportState.STATE.FAILED).setFailureReason(failureReason);
            }
        }
        return bundle;
    }

    private void writeBundle(File bundle) throws Exception {
        Map<String, ProductMigrationAware> modules = getModules();
        Map<ProductMigrationAware, MigrationCallState> collected = new LinkedHashMap<>();
        for (ProductMigrationAware module : modules.values()) {
            collected.put(module, module.collectExportData());
        }

        ExportBundleMetadata metadata = new ExportBundleMetadata()
            .setUuid(UUID.randomUUID().toString())
            .setCreated(DateTime.now())
            .setFormatVersion(EXPORT_BUNDLE_FORMAT_VERSION)
            .setDeploymentUuid(configurationInfoService.getProductInstallationUuid())
            .setMtEnabled(MultitenancyInfoService.isMultitenancyModeEnabled())
            .setCurrentTenant(MultitenancyInfoService.getTenantIdentifier())
            .setTenantsPresent(new ArrayList<>(multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()))
            .setProductVersion(VersionService.getProductVersion())
            .setDatabaseType(UserdataSettingsServiceImpl.getDatabaseDialect());

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(bundle))) {
            zos.putNextEntry(new ZipEntry(METADATA_ENTRY));
            zos.write(gson.toJson(metadata).getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            for (Map.Entry<ProductMigrationAware, MigrationCallState> entry : collected.entrySet()) {
                entry.getKey().exportTo(zos, entry.getValue());
            }
        }
    }

    /**
     * Replaces the bundle by its encrypted form.
     */
    private static void encrypt(File bundle, Credential credential) throws Exception {
        AesUtils.EncryptionParameters aes = AesUtils.getCipherEncryptWithSalt(credential.getPassword());
        File encrypted = new File(bundle.getPath() + ".enc");
        try (OutputStream out = new FileOutputStream(encrypted)) {
            out.write(aes.getSalt());
            out.write(aes.getIv());
            try (CipherOutputStream cipherOut = new CipherOutputStream(out, aes.getCipher());
                 InputStream in = Files.newInputStream(bundle.toPath())) {
                in.transferTo(cipherOut);
            }
        }
        FileUtils.forceDelete(bundle);
        FileUtils.moveFile(encrypted, bundle);
    }

    public void deleteExportBundle() throws MaintenanceServiceException {
        synchronized (LOCK) {
            if (state.getState() == ExportState.STATE.RUNNING) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.invalid.state", state.getState()));
            }
            FileUtils.deleteQuietly(state.getExportBundle());
            state = new ExportState();
        }
    }

    public File getExportBundle() throws MaintenanceServiceException {
        synchronized (LOCK) {
            if (state.getState() != ExportState.STATE.SUCCEEDED || state.getExportBundle() == null || !state.getExportBundle().isFile()) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.no.bundle"));
            }
            return state.getExportBundle();
        }
    }

    /**
     * Makes the bundle, in the background when asked to; a bundle for email is sent to the given
     * addresses. Returns the bundle when made now.
     */
    public File runExport(CreateExportBundleRequest request) {
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.maintenance.export.task.name"), BasicAccountInfo.create(), factory -> export(request));
            return null;
        }
        return export(request);
    }

    private File export(CreateExportBundleRequest request) {
        try {
            File bundle = createExportBundle(request);
            if (bundle != null && request.getTarget() == CreateExportBundleRequest.TARGET.EMAIL) {
                messageNotificationService.queueNotification(
                    Lang.get("services.maintenance.export.email.subject", VersionService.getProductVersion().getProductName()),
                    Lang.get("services.maintenance.export.email.message", bundle.getName()),
                    request.getToEmail(),
                    List.of(new MessageAttachmentInfo(bundle, bundle.getName(), false)),
                    false);
            }
            return bundle;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }
}
