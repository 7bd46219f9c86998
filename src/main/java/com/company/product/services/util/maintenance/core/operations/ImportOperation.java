/*
 * Runs the import of a single export bundle per tenant context, tracking it in an ImportState that
 * moves through ABSENT, PREPARED, RUNNING, SUCCEEDED and FAILED. attachToImport moves an uploaded
 * file into the temp folder and marks it PREPARED. startImport checks the preconditions,
 * optionally decrypts the bundle, and then runs runImport either inline or as a queued system
 * task. runImport validates the bundle's metadata, backs up userdata, disables the enabled
 * tenants, runs the migration handlers and re-enables the tenants; on failure it keeps the damaged
 * tenants disabled. Every read and write of the state goes through the static LOCK, while file
 * moves, decryption and the import itself run outside it.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.standalone.core.MspImportPreservationService;
import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.migration.BundleImportTenantFailureException;
import com.company.product.services.multitenancy.migration.DatabaseMigrationService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.migration.UserdataMigrationService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.maintenance.core.events.EventError461;
import com.company.product.services.util.maintenance.core.interfaces.ProductMigrationAware;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.zip.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Spring component. The names gson and EXPORT_BUNDLE_FORMAT_VERSION are used below but not
 * declared in this class, so they are inherited from AbstractMigrationOperation.
 */
@Component
public class ImportOperation extends AbstractMigrationOperation {

    /**
     * Receives error logs, localized info and warning messages, the finish event and the
     * failed-tenant alarm.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Used only to look up every ProductMigrationAware bean when an import runs.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private DatabaseMigrationService databaseMigrationService;

    @Autowired
    private UserdataMigrationService userdataMigrationService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private MspConnectionService mspConnectionService;

    @Autowired
    private MspImportPreservationService mspImportPreservationService;

    @Autowired
    private CredentialService credentialService;

    /**
     * Static, so one monitor serializes state access across all instances and every tenant
     * context.
     */
    private static final Object LOCK = new Object();
    /**
     * Holds one ImportState per tenant context. It stays null until attachToImport first creates
     * it, and startImport rejects a null state.
     */
    private final TenantLocal<ImportState> stateHolder = new TenantLocal<>();

    /**
     * Returns a new ImportState built from the held values, so changing the fields of the returned
     * object never alters the held state. If no state exists yet, the result is a placeholder with
     * state ABSENT.
     */
    public ImportState getImportState() {
        synchronized (LOCK) {
            ImportState current = stateHolder.get();
            return current == null ? new ImportState().setState(ImportState.STATE.ABSENT) : new ImportState().setState(current.getState()).setFailureReason(current.getFailureReason()).setFailedTenants(current.getFailedTenants()).setTotalTenants(current.getTotalTenants()).setExportBundle(current.getExportBundle());
        }
    }

    /**
     * Works in two locked phases around an unlocked file move. The first phase resets the state to
     * ABSENT, and the second promotes it to PREPARED only if it is still ABSENT. The returned path
     * is where the file was moved. On the reset and failure paths that file has already been
     * deleted, and the result is null when the failure happened before the target was named.
     */
    public File attachToImport(File file, String originalName) {
        File targetFile = null;

        try {
            synchronized (LOCK) {
                ImportState state = stateHolder.get();
                if (state != null) {
                    // This throw is caught by the method's own catch below. The caller therefore
                    // gets null, the uploaded file is deleted, and the running import's state is
                    // not touched.
                    if (ImportState.STATE.RUNNING.equals(state.getState())) {
                        throw new MaintenanceServiceException(Lang.get("services.maintenance.import.running"));
                    }

                    // Removes the bundle of the previous, finished or prepared import. If the
                    // delete fails, control also lands in the catch, and the old state is left as
                    // it was.
                    deleteExportBundle(state.getExportBundle());
                } else {
                    stateHolder.set(state = new ImportState());
                }

                // This ABSENT marker is what the second locked phase checks to confirm that
                // nothing else changed the state while the file was being moved.
                state.setState(ImportState.STATE.ABSENT).setExportBundle(null).setFailureReason(null).setFailedTenants(null).setTotalTenants(0);
            }

            // Example: the original name "backup.zip" becomes "backup_<random uuid>.zip". A name
            // without an extension keeps a trailing dot.
            File tempFolder = this.storageFolderService.getTempFolder();
            // in order to prevent duplicates => append some extra UUID
            String targetFilename = FilenameUtils.getBaseName(originalName) + "_" + UUID.randomUUID() + "." + FilenameUtils.getExtension(originalName);
            targetFile = new File(tempFolder, targetFilename);
            // The move is done outside the lock, so a slow copy does not block getImportState or
            // the other state operations.
            FileUtils.moveFile(file, targetFile);

            synchronized (LOCK) {
                // it might have been reset in the meantime ...
                ImportState state = stateHolder.get();
                // If the state is no longer ABSENT, the freshly moved file is discarded instead of
                // replacing whatever the state now refers to.
                if (state != null && ImportState.STATE.ABSENT.equals(state.getState())) {
                    state.setState(ImportState.STATE.PREPARED).setFailureReason(null).setExportBundle(targetFile);
                } else {
                    FileUtils.deleteQuietly(targetFile);
                }
            }
        } catch (Exception e) {
            this.alerter.error(e);

            String failureReason = Utils.getDescription(e);
            synchronized (LOCK) {
                ImportState state = stateHolder.get();
                // The state is marked FAILED only if it is still the ABSENT state set above. An
                // exception from the RUNNING check therefore leaves the running import's state
                // alone.
                if (state != null && ImportState.STATE.ABSENT.equals(state.getState())) {
                    state.setFailureReason(failureReason).setState(ImportState.STATE.FAILED).setExportBundle(null);
                }
            }

            // deleteQuietly ignores null, so both calls are harmless when the failure happened
            // before targetFile was assigned.
            FileUtils.deleteQuietly(file);
            FileUtils.deleteQuietly(targetFile);
        }

        return targetFile;
    }

    /**
     * Checks the preconditions and sets RUNNING under a single lock, so two concurrent calls
     * cannot both pass. The preconditions are: a state must exist, it must not be RUNNING, it must
     * hold a bundle, and the caller must be in the master tenant context. With isMigration the
     * import is queued as a system task and this method returns at once; otherwise runImport runs
     * on the caller's thread.
     */
    public void startImport(boolean isMigration, boolean resetCustomState, Long protectionPasswordId) throws MaintenanceServiceException {
        synchronized (LOCK) {
            ImportState state = stateHolder.get();
            if (state == null) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.state"));
            }
            if (ImportState.STATE.RUNNING.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.running"));
            }
            if (state.getExportBundle() == null) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.eb"));
            }
            if (!MultitenancyInfoService.isMasterTenant()) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.not.mt"));
            }

            // The resetCustomState flag is kept in the state so runImport can pass it into the
            // BundleImportFinishedEvent.
            state.setState(ImportState.STATE.RUNNING).setFailureReason(null).setResetCustomState(resetCustomState);
        }

        // A protection password id means the bundle is encrypted. The decrypted copy replaces the
        // encrypted file as the bundle that runImport opens.
        if (protectionPasswordId != null) {
            ImportState state = stateHolder.get();
            File exportBundle = state.getExportBundle();
            File decryptedFile;
            try {
                decryptedFile = decryptFile(exportBundle, protectionPasswordId);
            } catch (MaintenanceServiceException e) {
                synchronized (LOCK) {
                    state.setState(ImportState.STATE.FAILED).setFailureReason(Utils.getDescription(e));
                }
                throw e;
            }
            // The encrypted original is deleted only after decryption succeeded.
            FileUtils.deleteQuietly(exportBundle);
            updateEncryptedExportBundle(decryptedFile);
        }

        if (isMigration) {
            // The state stays RUNNING until the finally block of runImport records the outcome on
            // the task thread.
            this.taskExecutorService.queue(Lang.get("services.maintenance.import.task.name"), BasicAccountInfo.createSystem(), factory -> runImport());
        } else {
            runImport();
        }
    }

    /**
     * Deletes the active import bundle and resets the import state. Allows to load a new import bundle afterwards.
     */
    public void dismissImport() throws MaintenanceServiceException {
        // Fails for a missing or ABSENT state, and also for RUNNING, because only FAILED,
        // SUCCEEDED and PREPARED may be dismissed.
        synchronized (LOCK) {
            ImportState state = stateHolder.get();
            if (state == null || ImportState.STATE.ABSENT.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.not.exist"));
            }
            if (!ImportState.STATE.FAILED.equals(state.getState()) && !ImportState.STATE.SUCCEEDED.equals(state.getState()) && !ImportState.STATE.PREPARED.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.invalid.state", state.getState()));
            }

            File exportBundle = state.getExportBundle();
            // If the delete fails, it throws before the reset below, so the state and its bundle
            // reference stay unchanged.
            deleteExportBundle(exportBundle);

            state.setExportBundle(null).setFailureReason(null).setFailedTenants(null).setTotalTenants(0).setState(ImportState.STATE.ABSENT);
        }
    }

    /**
     * A null or already missing file is a no-op. A delete failure is logged and rethrown as a
     * MaintenanceServiceException carrying the failure's description.
     */
    private void deleteExportBundle(File exportBundle) throws MaintenanceServiceException {
        if (exportBundle != null && exportBundle.exists()) {
            try {
                FileUtils.delete(exportBundle);
            } catch (Exception t) {
                this.alerter.error(t);
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.delete.error", Utils.getDescription(t)));
            }
        }
    }

    /**
     * Catches every Exception from the import work. The outcome is recorded only in the finally
     * block: a null failureReason means SUCCEEDED, anything else means FAILED. The
     * external-database import lease is held for the whole run and released after that finally
     * block.
     */
    private void runImport() {
        // These three outcome values are written only by the failure branch and read by the
        // finally block.
        String failureReason = null;
        List<String> failedTenants = null;
        int totalTenants = 0;
        /**
         * Tenants that were enabled before the import and got disabled by it, so they can be
         * re-enabled once the import is over.
         */
        List<String> quiescedTenants = Collections.emptyList();
        /**
         * Tenants whose import failed; they stay disabled on the failure path.
         */
        Set<String> damagedTargets = new HashSet<>();
        // True while this run has the master tenant disabled. The nested catch uses it to decide
        // whether master must be switched back on.
        boolean masterQuiesced = false;
        /** Whether this bundle carries the master tenant's data (becomes master's data on the success path). */
        boolean masterReplaced = false;
        /** Declared outside the try so the cleanup can close it. */
        ZipFile zipFile = null;
        // The lease is closed by try-with-resources once the inner try, including its finally, has
        // completed.
        try (ExternalDatabaseService.ImportLease ignored = this.externalDatabaseService.acquireImportLock()) {
            try {
                ImportState state = this.stateHolder.get();
                DateTime startTime = DatetimeUtils.getCurrentDatetime();
                // Logs the start with the tenant identifier, the bundle's path and its size.
                this.alerter.l7info("services.maintenance.import.start", MultitenancyInfoService.getTenantIdentifier(), state.getExportBundle().getAbsolutePath(), RenderingUtils.prettyBytes(state.getExportBundle().length()));

                /**
                 * Prepare
                 */
                backupUserdata();

                /**
                 * Metadata stage: parse metadata and validate bundle before any destructive work starts.
                 */
                this.mspImportPreservationService.captureBeforeImport();
                // The bundle is opened once and shared by every handler. It is closed in the
                // finally block whatever the outcome.
                zipFile = new ZipFile(state.getExportBundle());
                ExportBundleMetadata metadata = readMetadata(zipFile);
                this.alerter.l7info("services.maintenance.import.metadata", String.valueOf(metadata));
                // Validation runs before any tenant is disabled, so a bad bundle fails while all
                // tenants are still enabled. Only the userdata backup and the MSP snapshot have
                // been taken at this point.
                assertValidMetadata(metadata);
                // Bundles that isForeignManagedTenantBundle reports are rejected before any
                // destructive work.
                if (this.mspImportPreservationService.isForeignManagedTenantBundle(metadata)) {
                    throw new MaintenanceServiceException(Lang.get("services.maintenance.import.foreign.remote.tenant"));
                }

                // If quiesceTenants below throws, it has already re-enabled the tenants it
                // disabled. The outer catch then sees an empty quiescedTenants list and
                // masterReplaced false, so its restore pass does nothing.
                this.databaseMigrationService.validateImportTargets(metadata);

                /**
                 * Execution stage: disable every enabled tenant, including master, while the
                 * bundle is imported. They are re-enabled (or kept disabled when damaged) once
                 * the import is over.
                 */
                quiescedTenants = quiesceTenants();
                try {
                    // The flag is set before the call, so if disabling master itself throws, the
                    // catch still tries to re-enable it.
                    masterQuiesced = true;
                    this.multitenancyService.setMasterTenantState(false, STATE_CHANGE_REASON.IMPORT);

                    // With includeNonSingletons and allowEagerInit both false, only singleton
                    // beans are returned, and lazily initialized beans are not created just for
                    // this lookup.
                    Map<String, ProductMigrationAware> migrationAwareBeans = this.applicationContext.getBeansOfType(ProductMigrationAware.class, false, false);
                    // first pass does specific validation for the bundle
                    for (ProductMigrationAware bean : migrationAwareBeans.values()) {
                        // Every handler validates the bundle before any of them imports, so a
                        // rejection happens before any data is written.
                        bean.validate(zipFile, metadata);
                    }

                    // The order matters: userdata is imported first, then the database, and only
                    // then the remaining handlers.
                    this.userdataMigrationService.importFrom(zipFile, metadata);

                    /**
                     * Before restoring DB (critical part)
                     */
                    masterReplaced = carriesMaster(metadata);
                    this.databaseMigrationService.importFrom(zipFile, metadata);

                    /**
                     * After restoring DB (time for recovery)
                     */
                    for (ProductMigrationAware bean : migrationAwareBeans.values()) {
                        // Skips the two services already run explicitly above, so they do not
                        // import the bundle twice.
                        if (!bean.equals(this.databaseMigrationService) && !bean.equals(this.userdataMigrationService)) {
                            bean.importFrom(zipFile, metadata);
                        }
                    }
                    // The local transporter is restarted only after all handlers have imported.
                    this.transporterService.restartLocalTransporter();

                    // re-enable the master tenant before restoring the other tenants
                    this.multitenancyService.setMasterTenantState(true, STATE_CHANGE_REASON.IMPORT);
                    masterQuiesced = false;

                    // re-enable the tenants to restore; in strict mode a failure here fails the import
                    restoreQuiescedTenants(tenantsToRestore(masterReplaced, quiescedTenants), Collections.emptySet(), true);
                } catch (Exception e) {
                    try {
                        // Master is re-enabled, with the MANUAL reason, only if the failure does
                        // not list tenant "0", which the code treats as the master tenant. A
                        // failure of this recovery is attached as suppressed, and the original
                        // exception is rethrown.
                        if (masterQuiesced && !findFailedTenants(e).contains("0")) {
                            this.multitenancyService.setMasterTenantState(true, STATE_CHANGE_REASON.MANUAL);
                        }
                    } catch (Exception recoveryFailure) {
                        e.addSuppressed(recoveryFailure);
                    }
                    throw e;
                }

                // update the product version from the bundle
                VersionService.setProductUpdated(VersionService.isProductUpdated(), metadata.getProductVersion().getShortVersion());

                /**
                 * Finish import
                 */
                this.alerter.l7info("services.maintenance.import.done", MultitenancyInfoService.getTenantIdentifier(), Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), RenderingUtils.prettyBytes(state.getExportBundle().length()), state.getExportBundle().getAbsolutePath());
                // The event carries the bundle's creation date and the resetCustomState flag
                // stored by startImport.
                this.alerter.eventInfo(SOURCE.MAINTENANCE, new BundleImportFinishedEvent(metadata.getCreated(), state.isResetCustomState()));
                // restart the MSP connection, as the certificate may have changed
                this.mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));

            } catch (Exception e) {
                // Handles every failure after the lease was acquired, from metadata errors to a
                // tenant restore that failed in strict mode.
                this.alerter.error(e);
                /**
                 * Failed import: collect the tenants reported as failed, if any.
                 */
                BundleImportTenantFailureException tenantFailure = findTenantFailure(e);
                if (tenantFailure != null) {
                    // damagedTargets holds the tenant uuids. failedTenants, set below, holds the
                    // display names stored in the state and shown in the alarm.
                    damagedTargets.addAll(tenantFailure.getFailedTenants());
                    /*
                     * Raise an alarm listing the failed tenants, by name where resolvable.
                     */
                    totalTenants = tenantFailure.getTotalTenants();
                    failedTenants = resolveTenantNames(tenantFailure.getFailedTenants());
                    this.alerter.alarmError(SOURCE.MAINTENANCE, new EventError461(failedTenants, totalTenants));
                    // Example: with 3 of 3 tenants failed, the "restore.all" message is used. With
                    // 1 of 3 failed, the message reports 1 and 3. resolveTenantNames returns one
                    // entry per uuid, so the sizes are comparable.
                    if (failedTenants.size() == totalTenants) {
                        failureReason = Lang.get("services.maintenance.import.failed.tenant.restore.all", totalTenants);
                    } else {
                        failureReason = Lang.get("services.maintenance.import.failed.tenant.restore", failedTenants.size(), totalTenants);
                    }
                } else {
                    // For a failure not tied to tenants, damagedTargets is empty. The cleanup
                    // below then disables nothing extra and tries to re-enable every quiesced
                    // tenant.
                    failureReason = Utils.getDescription(e);
                }

                /**
                 * Cleanup after failure: keep the damaged tenants disabled. If master itself
                 * failed, the tenants are left disabled as they are.
                 */
                if (damagedTargets.contains("0")) {
                    // When master failed, nothing is re-enabled. Every tenant disabled by this
                    // run, master included, stays disabled.
                    this.alerter.l7warn("services.maintenance.import.master.failed.tenants.disabled");
                } else {
                    try {
                        // Failures here are only logged, so the re-enable pass below still runs.
                        this.multitenancyService.markTenantsDisabled(damagedTargets, STATE_CHANGE_REASON.IMPORT);
                    } catch (Exception quarantineFailure) {
                        this.alerter.error(quarantineFailure);
                    }

                    //...then re-enable every non-damaged tenant.
                    try {
                        // Non-strict mode: each failure is logged and that tenant stays disabled.
                        // Damaged tenants are skipped, and an unreadable list of known tenants
                        // does not stop the pass.
                        restoreQuiescedTenants(tenantsToRestore(masterReplaced, quiescedTenants), damagedTargets, false);
                    } catch (Exception restoreFailure) {
                        this.alerter.error(restoreFailure);
                    }
                }
                // Runs on every failure path, including when master failed, and either restores or
                // discards the MSP snapshot taken before the import.
                settleMspPairingAfterFailure(masterReplaced, damagedTargets);

            } finally {
                // The close is attempted even when opening the zip was the step that failed,
                // provided the ZipFile was created. Close errors are ignored so the state below is
                // always updated.
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }

                /**
                 * Cleanup
                 */
                synchronized (LOCK) {
                    // The bundle file is deleted after both success and failure, so another import
                    // needs a new attachToImport.
                    ImportState state = this.stateHolder.get();
                    FileUtils.deleteQuietly(state.getExportBundle());
                    state.setState(failureReason == null ? ImportState.STATE.SUCCEEDED : ImportState.STATE.FAILED).setFailureReason(failureReason).setFailedTenants(failedTenants).setTotalTenants(totalTenants).setExportBundle(null);
                }
            }
        }
    }

    /** Finds the first {@link BundleImportTenantFailureException} in the cause chain of {@code t}, or {@code null} if none. */
    BundleImportTenantFailureException findTenantFailure(Throwable t) {
        // Follows getCause from t outward and stops at the first match or at the end of the chain.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            if (cur instanceof BundleImportTenantFailureException) {
                return (BundleImportTenantFailureException)cur;
            }
        }
        return null;
    }

    /**
     * Resolves tenant uuids to display names for the failure alarm. A tenant whose name cannot be
     * resolved keeps its uuid; tenant-0 (master) is always reported by its uuid ("0"). Best-effort:
     * a lookup failure leaves the uuid in place.
     */
    private List<String> resolveTenantNames(List<String> tenantUuids) {
        // The result keeps the order and size of the input, which the failed-count comparison in
        // runImport relies on.
        List<String> names = new ArrayList<>(tenantUuids.size());
        for (String tid : tenantUuids) {
            // Tenant "0" is never looked up and is reported as "0".
            if ("0".equals(tid)) {
                names.add(tid);
                continue;
            }
            String resolved = tid;
            try {
                String uuid = tid;
                // The lookup runs as the master system account through RunAsClosure.
                Tenant tenant = new RunAsClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() throws Exception {
                        return (T)ImportOperation.this.multitenancyService.getTenantByUuid(uuid);
                    }
                }.runAsMasterSystem();
                // A missing tenant, or one with a null or empty name, keeps its uuid as the
                // display value.
                if (tenant != null && tenant.getName() != null && !tenant.getName().isEmpty()) {
                    resolved = tenant.getName();
                }
            } catch (Exception ex) {
                // A lookup failure is logged and the uuid is kept, so one bad tenant does not stop
                // the others from being resolved.
                this.alerter.error(ex);
            }
            names.add(resolved);
        }
        return names;
    }

    /**
     * Disables every enabled local and remote tenant one by one and returns their uuids, so they
     * can be re-enabled once the import finishes. If disabling one fails, the tenants disabled so
     * far are re-enabled and the failure is rethrown.
     */
    private List<String> quiesceTenants() throws MultitenancyServiceException {
        // Only tenants whose disable call succeeded are recorded, so a rollback re-enables exactly
        // the tenants this method disabled.
        List<String> quiesced = new ArrayList<>();
        for (String tid : this.multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet()) {
            try {
                // Disables one tenant per call with failOnError, so the first tenant that cannot
                // be disabled aborts the loop right away.
                this.multitenancyService.setEnabledState(new SetEnabledStateRequest().setEnable(false).setFailOnError(true).setReason(STATE_CHANGE_REASON.IMPORT).setTargetTenantUuids(CollectionUtils.arl(tid)));
                quiesced.add(tid);
            } catch (Exception e) {
                try {
                    // The rollback runs in non-strict mode. Its own failure is logged, and the
                    // original failure is still the one rethrown.
                    restoreQuiescedTenants(quiesced, Collections.emptySet(), false);
                } catch (Exception restoreFailure) {
                    this.alerter.error(restoreFailure);
                }
                throw (e instanceof MultitenancyServiceException) ? (MultitenancyServiceException)e : new MultitenancyServiceException(e);
            }
        }
        return quiesced;
    }

    /**
     * Re-enables the tenants in {@code quiescedTenants} that are not in {@code damagedTargets},
     * still exist and are still disabled; every handled tenant is removed from the list. A
     * failure is logged and that tenant left disabled, without aborting the rest; in
     * {@code strict} mode the first failure is rethrown once all tenants were tried.
     */
    void restoreQuiescedTenants(List<String> quiescedTenants, Set<String> damagedTargets, boolean strict) throws MultitenancyServiceException {
        MultitenancyServiceException firstFailure = null;
        // In strict mode, a failure to read the known tenants throws before any tenant is touched.
        // In non-strict mode null comes back and the existence check is skipped.
        Set<String> knownTenants = knownTenantUuids(strict);
        // Removes tenants from the caller's list as they are handled, so afterwards the list holds
        // only the damaged tenants and those whose re-enable failed.
        for (Iterator<String> tenants = quiescedTenants.iterator(); tenants.hasNext(); ) {
            String tid = tenants.next();
            if (damagedTargets.contains(tid)) {
                //keep damaged tenants disabled by leaving them in the iterator.
                continue;
            }
            if (knownTenants != null && !knownTenants.contains(tid)) {
                //the quiesced tenant is gone.
                tenants.remove();
                continue;
            }
            // A tenant that is already enabled is only dropped from the list, with no state-change
            // request sent.
            if (MultitenancyInfoService.isEnabled(tid)) {
                //it is no longer disabled.
                tenants.remove();
                continue;
            }
            try {
                // failOnError follows strict, so only strict passes ask the multitenancy service
                // to report a failure for this tenant.
                this.multitenancyService.setEnabledState(new SetEnabledStateRequest().setEnable(true).setReason(STATE_CHANGE_REASON.IMPORT).setFailOnError(strict).setTargetTenantUuids(CollectionUtils.arl(tid)));
                tenants.remove();
            } catch (Exception e) {
                this.alerter.error(e);
                // Only the first failure is kept for rethrowing. Later failures are logged and
                // left in the list.
                if (strict && firstFailure == null) {
                    firstFailure = (e instanceof MultitenancyServiceException) ? (MultitenancyServiceException)e : new MultitenancyServiceException(e);
                }
            }
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
    }

    /**
     * The tenants to restore once the import is over: when the bundle replaced the master tenant,
     * the tenants the multitenancy service lists to enable for the EXPORT reason; otherwise the
     * tenants quiesced before the import.
     */
    List<String> tenantsToRestore(boolean masterReplaced, List<String> quiescedTenants) throws MultitenancyServiceException {
        // When the bundle replaced master, the local quiesced list is ignored and the service
        // supplies the tenants to enable for the EXPORT reason.
        return masterReplaced
            ? this.multitenancyService.getTenantUuidsToEnable(STATE_CHANGE_REASON.EXPORT)
            : quiescedTenants;
    }

    /**
     * The tenant uuids known to this server, or {@code null} when they cannot be read in
     * non-strict mode. In strict mode the failure is rethrown.
     */
    private Set<String> knownTenantUuids(boolean strict) throws MultitenancyServiceException {
        // In non-strict mode a read failure is logged and turned into null, which
        // restoreQuiescedTenants takes to mean the existence check should be skipped.
        try {
            return this.multitenancyService.getKnownTenantUuids();
        } catch (Exception e) {
            this.alerter.error(e);
            if (strict) {
                throw (e instanceof MultitenancyServiceException) ? (MultitenancyServiceException)e : new MultitenancyServiceException(e);
            }
            return null;
        }
    }

    /** Whether this bundle carries the master tenant's data, so the import replaces the server's master. */
    private boolean carriesMaster(ExportBundleMetadata metadata) {
        // A null list yields false. Inside runImport this is never the case, because
        // assertValidMetadata already rejects a null or empty list.
        return metadata.getTenantsPresent() != null && metadata.getTenantsPresent().contains("0");
    }

    /**
     * The tenants whose import failed, as recorded by the migration handlers in a {@link BundleImportTenantFailureException}
     * in the throwable's cause chain. Empty for failures not attributable to specific tenants (e.g. metadata/bundle errors).
     */
    Set<String> findFailedTenants(Throwable t) {
        // Returns a new mutable set of the failed uuids, or an immutable empty set when no tenant
        // failure is in the chain.
        BundleImportTenantFailureException tenantFailure = findTenantFailure(t);
        return tenantFailure == null ? Collections.emptySet() : new HashSet<>(tenantFailure.getFailedTenants());
    }

    /**
     * After a failed import, restores this server's own MSP state when the bundle replaced a master that did not fail;
     * otherwise discards the snapshot taken before the import.
     */
    void settleMspPairingAfterFailure(boolean masterReplaced, Set<String> damagedTargets) {
        // The server's own MSP state is restored only when the bundle replaced master and master's
        // import did not fail. A restore failure is only logged.
        if (masterReplaced && !damagedTargets.contains("0")) {
            try {
                this.mspImportPreservationService.restoreOwnMspStateAfterImport();
            } catch (Exception recoveryFailure) {
                this.alerter.error(recoveryFailure);
            }
        } else {
            // In every other case the snapshot from captureBeforeImport is dropped. A failure here
            // is not caught, so it ends up in the finally block of runImport with the state still
            // recorded.
            this.mspImportPreservationService.discardSnapshot();
        }
    }

    /**
     * Treats any file that ZipFile cannot open as encrypted. This includes a missing file or a
     * damaged archive, and the open error is logged.
     */
    public boolean isExportBundleEncrypted(File targetFile) {
        try {
            new ZipFile(targetFile).close();
            return false;
        } catch (Exception e) {
            this.alerter.error(e);
            return true;
        }
    }

    public void updateEncryptedExportBundle(File decryptedImportBundleFile) {
        // Expects the state that attachToImport created. The swap is done without the lock.
        ImportState state = this.stateHolder.get();
        state.setExportBundle(decryptedImportBundleFile);
    }

    /**
     * Performs a trial decryption and deletes its output. Any exception, including an I/O error or
     * a missing state, yields false rather than an error.
     */
    public boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceServiceException {
        try {
            ImportState state = this.stateHolder.get();
            File exportBundle = state.getExportBundle();
            FileUtils.deleteQuietly(decryptFile(exportBundle, protectionPasswordId));
            return true;
        } catch (Exception e) {
            this.alerter.error(e);
            return false;
        }
    }

    /**
     * Expects the file to start with a salt of AesUtils.SALT_LENGTH bytes, then an IV of
     * AesUtils.IV_LENGTH bytes, followed by the ciphertext. The plaintext is written into the
     * storage temp folder.
     */
    private File decryptFile(File exportBundle, Long protectionPasswordId) throws MaintenanceServiceException {
        File decryptedFile = null;
        try (FileInputStream fileIn = new FileInputStream(exportBundle)) {
            decryptedFile = createOutputFile(exportBundle.getName());
            // The stored credential's password, together with the file's salt and IV, builds the
            // decrypting cipher.
            Credential credential = credentialService.get(protectionPasswordId);

            byte[] fileSalt = new byte[AesUtils.SALT_LENGTH];
            byte[] fileIv = new byte[AesUtils.IV_LENGTH];
            fileIn.read(fileSalt);
            fileIn.read(fileIv);
            Cipher cipher = AesUtils.getCipherDecryptWithSalt(credential.getPassword(), fileSalt, fileIv);

            try (CipherInputStream cipherInputStream = new CipherInputStream(fileIn, cipher);
                 BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(decryptedFile.toPath()))) {
                int i;
                // Copies one byte at a time. The buffered output stream keeps this from becoming
                // one write call per byte.
                while ((i = cipherInputStream.read()) != -1)
                    bos.write(i);
            } catch (Exception e) {
                //a decryption failure is reported as an incorrect password
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.incorrect.password"), e);
            }

        } catch (Exception e) {
            // Removes any partial output. The exception is wrapped again here, so an
            // incorrect-password error reaches the caller as the cause of the outer exception.
            FileUtils.deleteQuietly(decryptedFile);
            throw new MaintenanceServiceException(e);
        }

        return decryptedFile;
    }

    /**
     * A best-effort step: it catches Throwable and only logs, so a failed backup never stops the
     * import. The relative "userdata" directory is resolved against the process's working
     * directory.
     */
    private void backupUserdata() {
        File backupFile = null;
        File targetFile = null;
        try {
            this.alerter.l7info("services.maintenance.import.backup");

            File backupDir = this.storageFolderService.getFolder("backup-data");
            // Emptying the folder first means only the backup from the latest import is kept.
            FileUtils.cleanDirectory(backupDir);

            // The archive is first built under a temporary name in the JVM's default temp
            // directory and only then moved into the backup folder.
            backupFile = File.createTempFile("TMP_", ".tmp");
            File userdataDir = new File("userdata");
            try (ZipOutputStream zos = ZipUtils.create(backupFile)) {
                ZipUtils.addFileToZip(zos, userdataDir, null, false);
                zos.finish();
            }

            // The name is a timestamp in the format from LocaleUtils.getTimestampFormat10 followed
            // by ".userdata.backup.zip", passed through renderFilename with "-".
            String fullFileName = RenderingUtils.renderFilename(RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat10()) + ".userdata.backup.zip", "-");
            targetFile = new File(backupDir, fullFileName);
            FileUtils.moveFile(backupFile, targetFile);
        } catch (Throwable t) {
            this.alerter.error(t);
            FileUtils.deleteQuietly(backupFile);
            FileUtils.deleteQuietly(targetFile);
        }
    }

    private ExportBundleMetadata readMetadata(ZipFile zipFile) throws IOException, MaintenanceServiceException {
        // A bundle without a "metadata.txt" entry is rejected before any parsing.
        ZipEntry metadataFile = zipFile.getEntry("metadata.txt");
        if (metadataFile == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.invalid.metadata"));
        }

        try (Reader metadataReader = new InputStreamReader(zipFile.getInputStream(metadataFile))) {
            // Gson returns null for an empty entry, and assertValidMetadata then reports that the
            // metadata is missing.
            return gson.fromJson(metadataReader, ExportBundleMetadata.class);
        }
    }

    /**
     * Runs the checks in order and throws at the first one that fails. The checks are: metadata
     * present, exact format version, creation date, at least one tenant, MED rule, version present
     * and not newer, build allowed for import, and matching multitenancy mode.
     */
    private void assertValidMetadata(@N ExportBundleMetadata metadata) throws MaintenanceServiceException {
        if (metadata == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.metadata"));
        }

        // The bundle's format version must equal EXPORT_BUNDLE_FORMAT_VERSION exactly. Older and
        // newer formats are both rejected.
        if (metadata.getFormatVersion() != EXPORT_BUNDLE_FORMAT_VERSION) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.unsupported", metadata.getFormatVersion()));
        }

        if (metadata.getCreated() == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.date"));
        }

        if (metadata.getTenantsPresent() == null || metadata.getTenantsPresent().isEmpty()) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.tenants"));
        }

        // The MED check applies only when LicensingUtils says it must be enforced for the bundle's
        // license. The error message includes the sales address supplied by the branding resolver.
        if (LicensingUtils.shouldEnforceMed(metadata.getLicenseUuid()) && LicensingUtils.isInvalidMed(metadata.getMed(), VersionService.getProductVersion().getReleaseDate())) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.invalid.med", this.brandingResolver.getProductSalesEmail()));
        }

        Integer currentBuildNumber = VersionService.getProductVersion().getBuildNumber();
        Integer bundleBuildNumber = metadata.getProductVersion() == null ? null : metadata.getProductVersion().getBuildNumber();
        if (metadata.getProductVersion() == null || bundleBuildNumber == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.version"));
        }

        String currentShortVersion = VersionService.getProductVersion().getShortVersion();
        String bundleShortVersion = metadata.getProductVersion().getShortVersion();
        // A positive delta means the bundle's short version sorts after the current one. Example:
        // bundle 5.2 against current 5.1 is rejected. With equal short versions, bundle build 120
        // against current 118 is also rejected. A null bundle short version gives delta 0, so only
        // the build numbers decide.
        int shortVersionDelta = bundleShortVersion == null ? 0 : VersionComparator.compare(bundleShortVersion, currentShortVersion);
        if (shortVersionDelta > 0 || (shortVersionDelta == 0 && bundleBuildNumber > currentBuildNumber)) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.future.version"));
        }

        // A bundle from a different, older build must also pass canImportConfigurationFromVersion.
        // A bundle from the same build skips this check.
        if (!bundleBuildNumber.equals(currentBuildNumber)) {
            // check whether bundles of that build may be imported
            if (!VersionService.canImportConfigurationFromVersion(bundleBuildNumber)) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.beta.version"));
            }
        }

        // The multitenancy mode must match on both sides. These two checks reject a mismatch in
        // either direction with separate messages.
        if (metadata.getMtEnabled() && !MultitenancyInfoService.isMultitenancyModeEnabled()) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.mt1"));
        }
        if (!metadata.getMtEnabled() && MultitenancyInfoService.isMultitenancyModeEnabled()) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.mt2"));
        }
    }

    private File createOutputFile(String originalName) throws StorageFolderServiceException {
        // Example: "bundle_<uuid>.zip" becomes "bundle_<uuid>.zip.zip" before renderFilename runs,
        // which keeps the decrypted copy apart from the encrypted original.
        String fullFileName = RenderingUtils.renderFilename(originalName + ".zip", "-");
        return new File(this.storageFolderService.getFolder("temp"), fullFileName);
    }
}
