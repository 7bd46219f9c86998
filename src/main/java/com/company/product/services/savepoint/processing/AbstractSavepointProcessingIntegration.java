/*
 * Removes savepoints through the backup service while honouring a stop listener, and supplies
 * helpers for migration checks, ransomware scan records and metadata JSON. The public
 * removeSavepoints stores its listener in a thread-local and then delegates to the three-argument
 * removeSavepoints. Removal code on the same thread can then call the deprecated helper without
 * passing the listener along. The listener is checked before and after each removal step, and a
 * stop turns into a SavepointProcessingIntegrationException. The thread-local is restored in a
 * finally block, so nested calls on one thread each see their own listener.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.savepoint.core.SavepointRansomwareScanService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSavepointProcessingIntegration implements SavepointProcessingIntegration {

    @Autowired
    private BackupService backupService;

    @Autowired
    private GenericResolver gr;

    // Stop listener of the savepoint removal running on the current thread.
    private final ThreadLocal<StopListener> currentStopListener = new ThreadLocal<>();

    @Autowired
    private SavepointRansomwareScanService savepointRansomwareScanService;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction, StopListener stopListener)
            throws SavepointProcessingIntegrationException {
        // Keeping the outer listener lets a nested call on the same thread put it back afterwards
        // instead of clearing it while the outer removal is still running.
        StopListener previousStopListener = this.currentStopListener.get();
        this.currentStopListener.set(stopListener);
        try {
            // The check runs before and after delegation, so a stop requested during removal
            // discards the computed UUIDs and throws instead of returning them.
            assertNotStopped(stopListener);
            Collection<String> removed = removeSavepoints(targetObject, candidates, removeAction);
            assertNotStopped(stopListener);
            return removed;
        } finally {
            // With no enclosing call, the entry is removed rather than left set, so a later call
            // on a reused thread never sees this finished removal's listener.
            if (previousStopListener == null) {
                this.currentStopListener.remove();
            } else {
                this.currentStopListener.set(previousStopListener);
            }
        }
    }

    /**
     * @deprecated Use
     *         {@link #removeBackupObjectSavepoints(BackupObject, List, BackupObject.REMOVE_ACTION, StopListener)} instead.
     */
    @Deprecated
    protected Collection<String> removeBackupObjectSavepoints(BackupObject backupObject, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction)
            throws SavepointProcessingIntegrationException {
        // This takes the listener of the enclosing removeSavepoints call on this thread. Outside
        // such a call it gets null, and assertNotStopped then never throws.
        return removeBackupObjectSavepoints(backupObject, savepoints, removeAction, this.currentStopListener.get());
    }

    protected Collection<String> removeBackupObjectSavepoints(BackupObject backupObject, List<Savepoint> savepoints, BackupObject.REMOVE_ACTION removeAction,
            StopListener stopListener) throws SavepointProcessingIntegrationException {
        // The catch wraps every Throwable, including a stop detected by assertNotStopped here.
        // Such a stop therefore reaches the caller nested inside another
        // SavepointProcessingIntegrationException.
        try {
            assertNotStopped(stopListener);
            RemoveSavepointsRequest request = new RemoveSavepointsRequest(removeAction).setBo(backupObject).setSpList(savepoints).setStopListener(stopListener);
            RemoveSavepointsResponse response = this.backupService.removeBackupObjectSavepoints(request);
            Collection<String> removedList = response.getRemovedUuids();
            assertNotStopped(stopListener);
            return removedList;
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * A null listener counts as never stopped.
     */
    private static void assertNotStopped(StopListener stopListener) throws SavepointProcessingIntegrationException {
        if (stopListener != null && stopListener.isStopped()) {
            throw new SavepointProcessingIntegrationException("Savepoint removal was stopped.");
        }
    }

    /**
     * @return true if {@link Savepoint#name} should reflect the latest savepoint name; false if {@link Savepoint#name}
     *         shall not be updated.
     */
    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        // This default keeps the name updated; subclasses can override it to return false.
        return true;
    }

    protected boolean isMigratingPendingSavepoint(String migrationPendingUuid, String storageVid) {
        // Example: the result is true only when the UUID is non-empty and storageVid resolves to a
        // federated BackupRepository whose UUID equals migrationPendingUuid. Any other storage
        // type, a non-federated repository or a different UUID gives false.
        if (migrationPendingUuid == null || migrationPendingUuid.isEmpty() || storageVid == null) {
            return false;
        }
        Identifiable storage = InventoryUtils.get(this.gr, storageVid);
        if (!(storage instanceof BackupRepository) || !((BackupRepository)storage).isFederatedRepository()) {
            return false;
        }
        return migrationPendingUuid.equals(((BackupRepository)storage).getUuid());
    }

    protected List<SavepointRansomwareScan> createSavepointRansomwareInfo(Savepoint savepoint, List<RansomwareScanLog> ransomwareScanLogList, String storageVid){
        List<SavepointRansomwareScan> savepointRansomwareScans = new ArrayList<>();

        // Each log entry yields at most one scan record, and records are added in the order of the
        // log list.
        for(RansomwareScanLog scanLog : ransomwareScanLogList){
            try {
                // If status or method conversion throws, the entry is skipped before any record is
                // created.
                final SavepointRansomwareScan.SCAN_STATUS scanStatus = DtoHelperService.convertTo(SavepointRansomwareScan.SCAN_STATUS.class, scanLog.getSavepointRansomwareScanStatus());
                final RansomwareScanConfiguration.SCAN_METHOD scanMethod = DtoHelperService.convertTo(RansomwareScanConfiguration.SCAN_METHOD.class, scanLog.getScanMethod());

                SavepointRansomwareScan savepointRansomwareScan = this.savepointRansomwareScanService.createSavepointRansomware(savepoint, scanStatus, scanMethod, scanLog.getCreatedTime());
                savepointRansomwareScans.add(savepointRansomwareScan);

                // The storage is resolved again for every entry. For a backup repository,
                // inactiveInfectedHistories runs with the repository UUID after each created
                // record, not once per call.
                Storage storage = InventoryUtils.get(this.gr, storageVid);
                if(storage instanceof BackupRepository){
                    this.savepointRansomwareScanService.inactiveInfectedHistories(((BackupRepository) storage).getUuid());
                }
            } catch (Throwable e){
                // A log entry that fails is logged and skipped; the savepoint and the other entries are kept.
                alerter.error(e);
            }
        }

        return savepointRansomwareScans;
    }

    protected static byte[] editBackupEncryptionInfoJson(String metadataString, BackupEncryptionInfo backupEncryptionInfo){
        Gson gson = SerializationUtils.getSharedGsonInstance();
        // Null or empty metadata starts from an empty object, and so does JSON that is not an
        // object, such as "[1,2]". Text that is not JSON makes Gson throw.
        JsonElement parsed = StringUtils.isEmpty(metadataString) ? null : gson.fromJson(metadataString, JsonElement.class);
        // Example: "{\"a\":1}" with encryption info gives {"a":1,"backupEncryptionInfo":{...}}.
        // With null info the existing fields are re-serialized unchanged.
        JsonObject metadataJson = parsed == null || !parsed.isJsonObject() ? new JsonObject() : parsed.getAsJsonObject();
        if (backupEncryptionInfo != null) {
            // JsonObject.add replaces any existing backupEncryptionInfo entry, so repeated edits
            // never duplicate the key.
            metadataJson.add("backupEncryptionInfo", gson.toJsonTree(backupEncryptionInfo));
        }

        // The result is encoded as UTF-8 bytes, so non-ASCII characters in names survive
        // regardless of the platform charset.
        return gson.toJson(metadataJson).getBytes(StandardCharsets.UTF_8);
    }
}
