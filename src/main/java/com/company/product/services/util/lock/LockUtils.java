/*
 * Turns lock outcomes into exceptions and readable descriptions of whatever is holding a lock. Two
 * static maps tie each LOCK_REASON to a short and a long message key. getLocalizedReasonText picks
 * between them, and the describing methods pass the chosen key to Lang.get for a String or to
 * Lang.toKey for an I18nKey. The assertLocked overloads return a granted result unchanged and
 * throw LockServiceException otherwise, with a message built from the first blocking lock's reason
 * and owner. A few predicates on LockResult and LockedStatus round it out; the maps are built once
 * at class initialization and only read afterwards.
 */
package com.company.product.services.util.lock;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.Lock;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers only; the class holds no per-call state, so its methods can be called in any
 * order.
 */
public class LockUtils {

    /**
     * Resolved through Lang.get once, when the class is initialized, so every later return of NA
     * reuses that same text rather than looking it up again.
     */
    private static final String NA = Lang.get("common.na");

    /**
     * Short keys, used when a reason is shown without a name, e.g. EDIT maps to
     * "common.lock.reason.activity.edit". A reason missing from this map makes
     * getLocalizedReasonText throw, so a new LOCK_REASON shown to users needs an entry here and in
     * the long map below.
     */
    private static final Map<LOCK_REASON, String> LOCK_TO_TITLE_KEY = CollectionUtils.map(
            LOCK_REASON.CREATE, "common.lock.reason.activity.create",
            LOCK_REASON.IMPORT, "common.lock.reason.activity.import",
            LOCK_REASON.EDIT, "common.lock.reason.activity.edit",
            LOCK_REASON.DELETE, "common.lock.reason.activity.delete",
            LOCK_REASON.ENABLE, "common.lock.reason.activity.enable",
            LOCK_REASON.DISABLE, "common.lock.reason.activity.disable",
            LOCK_REASON.REFRESH, "common.lock.reason.activity.refresh",
            LOCK_REASON.DISCOVER, "common.lock.reason.activity.discover",
            LOCK_REASON.ROLLBACK, "common.lock.reason.activity.rollback",
            LOCK_REASON.SEND, "common.lock.reason.activity.send",
            LOCK_REASON.RUN, "common.lock.reason.activity.run",
            LOCK_REASON.BACKUP_JOB_RUN, "common.lock.reason.activity.backupJobRun",
            LOCK_REASON.REPLICATION_JOB_RUN, "common.lock.reason.activity.replicationJobRun",
            LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, "common.lock.reason.activity.real.time.replicationJobRun",
            LOCK_REASON.BACKUP_COPY_JOB_RUN, "common.lock.reason.activity.backupCopyJobRun",
            LOCK_REASON.RECOVERY_JOB_RUN, "common.lock.reason.activity.recoveryJobRun",
            LOCK_REASON.BARE_METAL_RECOVERY, "common.lock.reason.activity.bmrRun",
            LOCK_REASON.REPLICA_FAILOVER_JOB_RUN, "common.lock.reason.activity.replicaFailoverJobRun",
            LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN, "common.lock.reason.activity.realtimeReplicaFailoverJobRun",
            LOCK_REASON.REPLICA_FAILBACK_JOB_RUN, "common.lock.reason.activity.replicaFailbackJobRun",
            LOCK_REASON.FLASH_BOOT, "common.lock.reason.activity.flashvmBoot",
            LOCK_REASON.SITE_RECOVERY_ACTION, "common.lock.reason.activity.siteRecoveryAction",
            LOCK_REASON.GRANULAR_RECOVERY, "common.lock.reason.activity.granularRecovery",
            LOCK_REASON.APPLY_ICT, "common.lock.reason.activity.applyict",
            LOCK_REASON.REMOVE_TRANSPORTER_INFO, "common.lock.reason.activity.removeTransporterInfo",
            LOCK_REASON.MERGE_ESX, "common.lock.reason.activity.mergeEsx",
            LOCK_REASON.RECOVERY_VMS_FROM_TAPE, "common.lock.reason.activity.recoveryVmFromTapeJobRun",
            LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE, "common.lock.reason.activity.recoveryBackupFromTapeJobRun",
            LOCK_REASON.EDIT_RUNNING_JOB, "common.lock.reason.activity.editRunningJob",
            LOCK_REASON.MERGE_JOB, "common.lock.reason.activity.mergeJob",
            LOCK_REASON.ADD_EXISTING_REPOSITORY, "common.lock.reason.activity.addExistingRepository",
            LOCK_REASON.EDIT_BACKUP_REPOSITORY, "common.lock.reason.activity.editBackupRepository",
            LOCK_REASON.DELETE_BACKUP_REPOSITORY, "common.lock.reason.activity.deleteBackupRepository",
            LOCK_REASON.REFRESH_BACKUP_REPOSITORY, "common.lock.reason.activity.refreshBackupRepository",
            LOCK_REASON.DISCOVER_BACKUP_REPOSITORY, "common.lock.reason.activity.discoverBackupRepository",
            LOCK_REASON.ASSIGN_BACKUP_REPOSITORY, "common.lock.reason.activity.assignBackupRepository",
            LOCK_REASON.ATTACH, "common.lock.reason.activity.attach",
            LOCK_REASON.DETACH, "common.lock.reason.activity.detach",
            LOCK_REASON.SELF_HEALING, "common.lock.reason.activity.selfhealing",
            LOCK_REASON.BACKUP_VERIFICATION, "common.lock.reason.activity.backupVerification",
            LOCK_REASON.SPACE_RECLAIM, "common.lock.reason.activity.spaceReclaim",
            LOCK_REASON.REPAIR, "common.lock.reason.activity.repair",
            LOCK_REASON.RESIZE, "common.lock.reason.activity.resize",
            LOCK_REASON.CREATE_BACKUP_OBJECT, "common.lock.reason.activity.createBackupObject",
            LOCK_REASON.REFRESH_BACKUP_OBJECT, "common.lock.reason.activity.refreshBackupObject",
            LOCK_REASON.DELETE_BACKUP_OBJECT, "common.lock.reason.activity.deleteBackupObject",
            LOCK_REASON.APPLY_RETENTION, "common.lock.reason.activity.applyRetention",
            LOCK_REASON.BACKUP_OBJECT_VERIFICATION, "common.lock.reason.activity.backupObjectVerification",
            LOCK_REASON.REPAIR_BACKUP_OBJECT, "common.lock.reason.activity.backupObjectRepair",
            LOCK_REASON.CREATE_SAVEPOINT, "common.lock.reason.activity.createSavepoint",
            LOCK_REASON.DELETE_SAVEPOINT, "common.lock.reason.activity.deleteSavepoint",
            LOCK_REASON.LOCK_SAVEPOINT, "common.lock.reason.activity.lockSavepoint",
            LOCK_REASON.EDIT_SAVEPOINT_METADATA, "common.lock.reason.activity.editSavepointMetadata",
            LOCK_REASON.DEPLOY_TRANSPORTER, "common.lock.reason.activity.deployTransporter",
            LOCK_REASON.EDIT_TRANSPORTER, "common.lock.reason.activity.editTransporter",
            LOCK_REASON.DELETE_TRANSPORTER, "common.lock.reason.activity.deleteTransporter",
            LOCK_REASON.DISCOVER_TRANSPORTER, "common.lock.reason.activity.discoverTransporter",
            LOCK_REASON.START_TRANSPORTER, "common.lock.reason.activity.startTransporter",
            LOCK_REASON.STOP_TRANSPORTER, "common.lock.reason.activity.stopTransporter",
            LOCK_REASON.UPGRADE_TRANSPORTER, "common.lock.reason.activity.upgradeTransporter",
            LOCK_REASON.CHANGE_TRANSPORTER_PORT, "common.lock.reason.activity.changeTransporterPort",
            LOCK_REASON.CHECK_TRANSPORTER_AVAILABILITY, "common.lock.reason.activity.checkTransporterAvailability",
            LOCK_REASON.COLLECT_TRANSPORTER_LOGS, "common.lock.reason.activity.collectTransporterLogs",
            LOCK_REASON.COLLECT_TRANSPORTER_REPOSITORY_METADATA, "common.lock.reason.activity.collectTransporterRepositoryMetadata",
            LOCK_REASON.INJECT_KEY, "common.lock.reason.activity.injectKey",
            LOCK_REASON.EXPORT_BACKUP, "common.lock.reason.activity.exportBackup",
            LOCK_REASON.AGENT_SESSION, "common.lock.reason.activity.agentSession",
            LOCK_REASON.BACKUP_SYSTEM, "common.lock.reason.activity.backupSystem",
            LOCK_REASON.METHOD_INVOCATION_RATE_LIMIT, "common.lock.reason.activity.methodInvocationRateLimit",
            LOCK_REASON.DISCOVER_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice",
            LOCK_REASON.REFRESH_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice",
            LOCK_REASON.EDIT_TAPE_DEVICE, "common.lock.reason.activity.editTapeDevice",
            LOCK_REASON.DELETE_TAPE_DEVICE, "common.lock.reason.activity.deleteTapeDevice",
            LOCK_REASON.ATTACH_TAPE_DEVICE, "common.lock.reason.activity.attachTapeDevice",
            LOCK_REASON.DETACH_TAPE_DEVICE, "common.lock.reason.activity.detachTapeDevice",
            LOCK_REASON.SCAN_TAPE_CARTRIDGE, "common.lock.reason.activity.scanTapeCartridge",
            LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE, "common.lock.reason.activity.changeSlotTapeCartridge",
            LOCK_REASON.LOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.loadTapeCartridge",
            LOCK_REASON.UNLOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.unloadTapeCartridge",
            LOCK_REASON.ERASE_TAPE_CARTRIDGE, "common.lock.reason.activity.eraseTapeCartridge",
            LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE, "common.lock.reason.activity.markAsFreeTapeCartridge",
            LOCK_REASON.INIT_TAPE_CARTRIDGE, "common.lock.reason.activity.initTapeCartridge",
            LOCK_REASON.CLEAN_DRIVE, "common.lock.reason.activity.cleanDrive",
            LOCK_REASON.BMR_CHECK_CONNECTION, "common.lock.reason.activity.bmr.check.connection",
            LOCK_REASON.BMR_CHECK_PATH, "common.lock.reason.activity.bmr.check.path",
            LOCK_REASON.BMR_CREATE_BOOTABLE_MEDIA, "common.lock.reason.activity.bmr.create.media",
            LOCK_REASON.SEARCH_FILE_INDEXING, "common.lock.reason.activity.search.file.indexing",
            LOCK_REASON.LOCK_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.federated.repository.lock.member",
            LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.migrateRepositoryMember",
            LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT, "common.lock.reason.activity.migrateBackupObject",
            LOCK_REASON.TENANT_DATA_COLLECTION, "common.lock.reason.activity.tenantDataCollection",
            LOCK_REASON.DEPLOY_JOURNAL_SERVICE, "common.lock.reason.activity.deploy.journal.service",
            LOCK_REASON.ACCEPT_ACTIVE_TRANSPORTER_PENDING, "common.lock.reason.activity.acceptActiveTransporter",
            LOCK_REASON.RANSOMWARE_SCAN, "common.lock.reason.activity.ransomwareScan");

    /**
     * Long keys mirror the short ones with a ".long" suffix and are used when the message also
     * carries a name as an argument, e.g. BACKUP_JOB_RUN with owner name X becomes
     * Lang.get("common.lock.reason.activity.backupJobRun.long", X).
     */
    private static final Map<LOCK_REASON, String> LOCK_TO_LONG_TITLE_KEY = CollectionUtils.map(
            LOCK_REASON.CREATE, "common.lock.reason.activity.create.long",
            LOCK_REASON.IMPORT, "common.lock.reason.activity.import.long",
            LOCK_REASON.EDIT, "common.lock.reason.activity.edit.long",
            LOCK_REASON.DELETE, "common.lock.reason.activity.delete.long",
            LOCK_REASON.ENABLE, "common.lock.reason.activity.enable.long",
            LOCK_REASON.DISABLE, "common.lock.reason.activity.disable.long",
            LOCK_REASON.REFRESH, "common.lock.reason.activity.refresh.long",
            LOCK_REASON.DISCOVER, "common.lock.reason.activity.discover.long",
            LOCK_REASON.ROLLBACK, "common.lock.reason.activity.rollback.long",
            LOCK_REASON.SEND, "common.lock.reason.activity.send.long",
            LOCK_REASON.RUN, "common.lock.reason.activity.run.long",
            LOCK_REASON.BACKUP_JOB_RUN, "common.lock.reason.activity.backupJobRun.long",
            LOCK_REASON.REPLICATION_JOB_RUN, "common.lock.reason.activity.replicationJobRun.long",
            LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, "common.lock.reason.activity.real.time.replicationJobRun.long",
            LOCK_REASON.BACKUP_COPY_JOB_RUN, "common.lock.reason.activity.backupCopyJobRun.long",
            LOCK_REASON.RECOVERY_JOB_RUN, "common.lock.reason.activity.recoveryJobRun.long",
            LOCK_REASON.BARE_METAL_RECOVERY, "common.lock.reason.activity.bmrRun.long",
            LOCK_REASON.REPLICA_FAILOVER_JOB_RUN, "common.lock.reason.activity.replicaFailoverJobRun.long",
            LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN, "common.lock.reason.activity.realtimeReplicaFailoverJobRun.long",
            LOCK_REASON.REPLICA_FAILBACK_JOB_RUN, "common.lock.reason.activity.replicaFailbackJobRun.long",
            LOCK_REASON.FLASH_BOOT, "common.lock.reason.activity.flashvmBoot.long",
            LOCK_REASON.SITE_RECOVERY_ACTION, "common.lock.reason.activity.siteRecoveryAction.long",
            LOCK_REASON.GRANULAR_RECOVERY, "common.lock.reason.activity.granularRecovery.long",
            LOCK_REASON.APPLY_ICT, "common.lock.reason.activity.applyict.long",
            LOCK_REASON.REMOVE_TRANSPORTER_INFO, "common.lock.reason.activity.removeTransporterInfo.long",
            LOCK_REASON.MERGE_ESX, "common.lock.reason.activity.mergeEsx.long",
            LOCK_REASON.RECOVERY_VMS_FROM_TAPE, "common.lock.reason.activity.recoveryVmFromTapeJobRun.long",
            LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE, "common.lock.reason.activity.recoveryBackupFromTapeJobRun.long",
            LOCK_REASON.EDIT_RUNNING_JOB, "common.lock.reason.activity.editRunningJob.long",
            LOCK_REASON.MERGE_JOB, "common.lock.reason.activity.mergeJob.long",
            LOCK_REASON.ADD_EXISTING_REPOSITORY, "common.lock.reason.activity.addExistingRepository.long",
            LOCK_REASON.EDIT_BACKUP_REPOSITORY, "common.lock.reason.activity.editBackupRepository.long",
            LOCK_REASON.DELETE_BACKUP_REPOSITORY, "common.lock.reason.activity.deleteBackupRepository.long",
            LOCK_REASON.REFRESH_BACKUP_REPOSITORY, "common.lock.reason.activity.refreshBackupRepository.long",
            LOCK_REASON.DISCOVER_BACKUP_REPOSITORY, "common.lock.reason.activity.discoverBackupRepository.long",
            LOCK_REASON.ASSIGN_BACKUP_REPOSITORY, "common.lock.reason.activity.assignBackupRepository.long",
            LOCK_REASON.ATTACH, "common.lock.reason.activity.attach.long",
            LOCK_REASON.DETACH, "common.lock.reason.activity.detach.long",
            LOCK_REASON.SELF_HEALING, "common.lock.reason.activity.selfhealing.long",
            LOCK_REASON.BACKUP_VERIFICATION, "common.lock.reason.activity.backupVerification.long",
            LOCK_REASON.SPACE_RECLAIM, "common.lock.reason.activity.spaceReclaim.long",
            LOCK_REASON.REPAIR, "common.lock.reason.activity.repair.long",
            LOCK_REASON.RESIZE, "common.lock.reason.activity.resize.long",
            LOCK_REASON.CREATE_BACKUP_OBJECT, "common.lock.reason.activity.createBackupObject.long",
            LOCK_REASON.REFRESH_BACKUP_OBJECT, "common.lock.reason.activity.refreshBackupObject.long",
            LOCK_REASON.DELETE_BACKUP_OBJECT, "common.lock.reason.activity.deleteBackupObject.long",
            LOCK_REASON.APPLY_RETENTION, "common.lock.reason.activity.applyRetention.long",
            LOCK_REASON.BACKUP_OBJECT_VERIFICATION, "common.lock.reason.activity.backupObjectVerification.long",
            LOCK_REASON.REPAIR_BACKUP_OBJECT, "common.lock.reason.activity.backupObjectRepair.long",
            LOCK_REASON.CREATE_SAVEPOINT, "common.lock.reason.activity.createSavepoint.long",
            LOCK_REASON.DELETE_SAVEPOINT, "common.lock.reason.activity.deleteSavepoint.long",
            LOCK_REASON.LOCK_SAVEPOINT, "common.lock.reason.activity.lockSavepoint.long",
            LOCK_REASON.EDIT_SAVEPOINT_METADATA, "common.lock.reason.activity.editSavepointMetadata.long",
            LOCK_REASON.DEPLOY_TRANSPORTER, "common.lock.reason.activity.deployTransporter.long",
            LOCK_REASON.EDIT_TRANSPORTER, "common.lock.reason.activity.editTransporter.long",
            LOCK_REASON.DELETE_TRANSPORTER, "common.lock.reason.activity.deleteTransporter.long",
            LOCK_REASON.DISCOVER_TRANSPORTER, "common.lock.reason.activity.discoverTransporter.long",
            LOCK_REASON.START_TRANSPORTER, "common.lock.reason.activity.startTransporter.long",
            LOCK_REASON.STOP_TRANSPORTER, "common.lock.reason.activity.stopTransporter.long",
            LOCK_REASON.UPGRADE_TRANSPORTER, "common.lock.reason.activity.upgradeTransporter.long",
            LOCK_REASON.CHANGE_TRANSPORTER_PORT, "common.lock.reason.activity.changeTransporterPort.long",
            LOCK_REASON.CHECK_TRANSPORTER_AVAILABILITY, "common.lock.reason.activity.checkTransporterAvailability.long",
            LOCK_REASON.COLLECT_TRANSPORTER_LOGS, "common.lock.reason.activity.collectTransporterLogs.long",
            LOCK_REASON.COLLECT_TRANSPORTER_REPOSITORY_METADATA, "common.lock.reason.activity.collectTransporterRepositoryMetadata.long",
            LOCK_REASON.INJECT_KEY, "common.lock.reason.activity.injectKey.long",
            LOCK_REASON.EXPORT_BACKUP, "common.lock.reason.activity.exportBackup.long",
            LOCK_REASON.AGENT_SESSION, "common.lock.reason.activity.agentSession.long",
            LOCK_REASON.BACKUP_SYSTEM, "common.lock.reason.activity.backupSystem.long",
            LOCK_REASON.METHOD_INVOCATION_RATE_LIMIT, "common.lock.reason.activity.methodInvocationRateLimit.long",
            LOCK_REASON.DISCOVER_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice.long",
            LOCK_REASON.REFRESH_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice.long",
            LOCK_REASON.EDIT_TAPE_DEVICE, "common.lock.reason.activity.editTapeDevice.long",
            LOCK_REASON.DELETE_TAPE_DEVICE, "common.lock.reason.activity.deleteTapeDevice.long",
            LOCK_REASON.ATTACH_TAPE_DEVICE, "common.lock.reason.activity.attachTapeDevice.long",
            LOCK_REASON.DETACH_TAPE_DEVICE, "common.lock.reason.activity.detachTapeDevice.long",
            LOCK_REASON.SCAN_TAPE_CARTRIDGE, "common.lock.reason.activity.scanTapeCartridge.long",
            LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE, "common.lock.reason.activity.changeSlotTapeCartridge.long",
            LOCK_REASON.LOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.loadTapeCartridge.long",
            LOCK_REASON.UNLOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.unloadTapeCartridge.long",
            LOCK_REASON.ERASE_TAPE_CARTRIDGE, "common.lock.reason.activity.eraseTapeCartridge.long",
            LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE, "common.lock.reason.activity.markAsFreeTapeCartridge.long",
            LOCK_REASON.INIT_TAPE_CARTRIDGE, "common.lock.reason.activity.initTapeCartridge.long",
            LOCK_REASON.CLEAN_DRIVE, "common.lock.reason.activity.cleanDrive.long",
            LOCK_REASON.BMR_CHECK_CONNECTION, "common.lock.reason.activity.bmr.check.connection.long",
            LOCK_REASON.BMR_CHECK_PATH, "common.lock.reason.activity.bmr.check.path.long",
            LOCK_REASON.BMR_CREATE_BOOTABLE_MEDIA, "common.lock.reason.activity.bmr.create.media.long",
            LOCK_REASON.SEARCH_FILE_INDEXING, "common.lock.reason.activity.search.file.indexing.long",
            LOCK_REASON.LOCK_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.federated.repository.lock.member.long",
            LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.migrateRepositoryMember.long",
            LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT, "common.lock.reason.activity.migrateBackupObject.long",
            LOCK_REASON.TENANT_DATA_COLLECTION, "common.lock.reason.activity.tenantDataCollection.long",
            LOCK_REASON.DEPLOY_JOURNAL_SERVICE, "common.lock.reason.activity.deploy.journal.service.long",
            LOCK_REASON.ACCEPT_ACTIVE_TRANSPORTER_PENDING, "common.lock.reason.activity.acceptActiveTransporter.long",
            LOCK_REASON.RANSOMWARE_SCAN, "common.lock.reason.activity.ransomwareScan.long");

    /**
     * Returns the same result so callers can chain on it; msg is a message key used only when
     * result is null, while a refused lock gets a message built from its blocking information
     * instead.
     */
    public static LockResult assertLocked(LockResult result, String msg) throws LockServiceException {
        // A null result means no lock outcome was produced at all, so the caller's key is the only
        // message available.
        if (result == null) {
            throw new LockServiceException(Lang.toKey(msg));
        }

        // Any result not reported as notGranted falls through and is returned as is.
        if (result.notGranted()) {
            BlockingLockInfo firstBlockingLockInfo = result.getFirstBlockingLockInfo();
            // Only the first blocking lock is described, even when several block the request.
            LOCK_REASON lockReason = firstBlockingLockInfo != null ? firstBlockingLockInfo.getLockReason() : null;
            // The result's type name is looked up in InventoryTypeService to get a display name
            // for the locked object's type, which becomes the first argument of the reason
            // message.
            Object displayName = InventoryTypeService.getTypeInfoFromTypeName(result.getType().getTypeName()).getDisplayName();
            String typeDisplayName = displayName.toString();

            // The detailed "common.lock.reason" message is used only when a reason is known and
            // the type has a non-empty display name other than the UNKNOWN type's name; any other
            // case drops to the owner-based message below.
            if (lockReason != null && StringUtils.isNotEmpty(typeDisplayName) && !typeDisplayName.equals(ResourceConstants.TYPE.UNKNOWN.name())) {
                // The reason is given as a nested key built from its short form, e.g. type display
                // name "Job" with reason DELETE gives key "common.lock.reason" with args ("Job",
                // key "common.lock.reason.activity.delete").
                throw new LockServiceException(Lang.toKey("common.lock.reason", displayName, Lang.toKey(LockUtils.getLocalizedReasonText(lockReason, false))));
            }
            // Falls back to naming the blocking lock's owner, or the "common.na" key when there is
            // no blocking info or no owner.
            throw new LockServiceException(Lang.toKey("common.lock.not.granted2",
                    firstBlockingLockInfo != null && firstBlockingLockInfo.getLockOwner() != null ?
                            firstBlockingLockInfo.getLockOwner().getName() : Lang.toKey("common.na")));
        }
        return result;
    }

    /**
     * Same check with "common.lock.not.granted" as the message for a null result.
     */
    public static LockResult assertLocked(LockResult result) throws LockServiceException {
        return assertLocked(result, "common.lock.not.granted");
    }

    /**
     * Checks a whole container at once: every lock inside must be granted, otherwise one exception
     * describes the container's blocking activity.
     */
    public static LockContainer assertLocked(LockContainer container) throws LockServiceException {
        // A null container also throws; getBlockingActivityKey is handed null in that case and
        // answers with the "common.na" key. No resolver is passed, so the message can use only the
        // owner's stored name or the reason, never a looked-up entity name.
        if (container == null || !container.areAllGranted()) {
            throw new LockServiceException(Lang.toKey("common.lock.not.granted2", getBlockingActivityKey(container, null)));
        }

        return container;
    }

    /**
     * Convenience form without a resolver, so the owner is never looked up in inventory and only
     * its stored name or the reason can appear.
     */
    public static String getBlockingActivity(Lock lock) {
        return getBlockingActivity(lock, null);
    }

    /**
     * Builds a readable String for what blocks lock, trying in order: the resolved entity's name,
     * the owner's own name, the reason alone, then NA. A name is wrapped in the long reason text
     * when a reason exists. getBlockingActivityKey follows the same steps but returns an I18nKey,
     * so changes to one should be made to the other.
     */
    public static String getBlockingActivity(Lock lock, @N GenericResolver gr) {
        // Null, granted, or lacking blocking info all give NA, since there is nothing blocking to
        // describe.
        if (lock == null) {
            return NA;
        }

        if (lock.granted()) {
            return NA;
        }

        BlockingLockInfo blockingLockInfo = lock.getFirstBlockingLockInfo();

        if (blockingLockInfo == null) {
            return NA;
        }

        // Stays null until a step yields text; each later step runs only if the ones before it
        // produced nothing.
        String activityName = null;
        LOCK_REASON lockReason = blockingLockInfo.getLockReason();
        LockOwner lockOwner = blockingLockInfo.getLockOwner();
        if (lockOwner != null) {
            // The inventory lookup needs both a resolver and an owner id; if it returns null the
            // owner's stored name is tried next.
            if (gr != null && lockOwner.getOwnerVid() != null) {
                Identifiable blockingEntity = InventoryUtils.get(gr, lockOwner.getOwnerVid());
                if (blockingEntity != null) {
                    // With no reason the bare entity name is the whole description.
                    if (lockReason == null) {
                        activityName = blockingEntity.getName();
                    } else {
                        // Long form with the name as argument, e.g. reason SEND and entity
                        // "Nightly" gives Lang.get("common.lock.reason.activity.send.long",
                        // "Nightly").
                        activityName = Lang.get(LockUtils.getLocalizedReasonText(lockReason, true), blockingEntity.getName());
                    }
                }
            }
            // Reached when the resolver was absent, the owner had no id, or the lookup found
            // nothing.
            if (activityName == null && lockOwner.getName() != null) {
                if (lockReason == null) {
                    activityName = lockOwner.getName();
                } else {
                    activityName = Lang.get(LockUtils.getLocalizedReasonText(lockReason, true), lockOwner.getName());
                }
            }
        }

        // With no usable name, the short reason text alone describes the activity.
        if (activityName == null && lockReason != null) {
            activityName = Lang.get(LockUtils.getLocalizedReasonText(lockReason, false));
        }

        // Only reached when there is no owner name, no resolved entity and no reason.
        if (activityName == null) {
            activityName = NA;
        }

        return activityName;
    }

    /**
     * I18nKey twin of getBlockingActivity with the same order of steps; returned keys carry their
     * arguments, so the text is produced wherever the key is later resolved.
     */
    public static I18nKey getBlockingActivityKey(Lock lock, @N GenericResolver gr) {
        // Null or granted locks give the "common.na" key, matching NA in the String version.
        if (lock == null || lock.granted()) {
            return Lang.toKey("common.na");
        }

        // Only the first blocking lock is described.
        BlockingLockInfo blockingLockInfo = lock.getFirstBlockingLockInfo();

        if (blockingLockInfo == null) {
            return Lang.toKey("common.na");
        }

        // Stays null until a step yields a key; later steps run only when earlier ones yield
        // nothing.
        I18nKey activity = null;
        LOCK_REASON lockReason = blockingLockInfo.getLockReason();
        LockOwner lockOwner = blockingLockInfo.getLockOwner();
        if (lockOwner != null) {
            // Needs a resolver and an owner id to look up the blocking entity; a failed lookup
            // falls through to the owner's stored name.
            if (gr != null && lockOwner.getOwnerVid() != null) {
                Identifiable blockingEntity = InventoryUtils.get(gr, lockOwner.getOwnerVid());
                if (blockingEntity != null) {
                    if (lockReason == null) {
                        // Without a reason the entity name itself is passed to Lang.toKey as the
                        // key.
                        activity = Lang.toKey(blockingEntity.getName());
                    } else {
                        activity = Lang.toKey(LockUtils.getLocalizedReasonText(lockReason, true), blockingEntity.getName());
                    }
                }
            }
            // Same fallback as the String version: the owner's stored name, wrapped in the long
            // reason key when a reason exists.
            if (activity == null && lockOwner.getName() != null) {
                if (lockReason == null) {
                    activity = Lang.toKey(lockOwner.getName());
                } else {
                    activity = Lang.toKey(LockUtils.getLocalizedReasonText(lockReason, true), lockOwner.getName());
                }
            }
        }

        // No name was available, so the short reason key alone is used, without arguments.
        if (activity == null && lockReason != null) {
            activity = Lang.toKey(LockUtils.getLocalizedReasonText(lockReason, false));
        }

        // Last resort when there is no name and no reason.
        if (activity == null) {
            activity = Lang.toKey("common.na");
        }

        return activity;
    }

    /**
     * Describes only the reason of the first blocking lock, never the owner or entity, so no
     * resolver is needed.
     */
    public static String getShortBlockingActivity(Lock lock) {

        if (lock == null) {
            return NA;
        }

        if (lock.granted()) {
            return NA;
        }

        // May pass null when the lock has no blocking info; the overload below returns NA for
        // that.
        return getShortBlockingActivity(lock.getFirstBlockingLockInfo());
    }

    /**
     * Returns the short reason text, or NA when the info is null or carries no reason.
     */
    public static String getShortBlockingActivity(BlockingLockInfo blockingLockInfo) {
        if (blockingLockInfo == null) {
            return NA;
        }

        // Starts at NA so a missing reason needs no extra branch.
        String activityName = NA;
        LOCK_REASON lockReason = blockingLockInfo.getLockReason();
        // Uses the short key, since no name is added here.
        if (lockReason != null) {
            activityName = Lang.get(getLocalizedReasonText(lockReason, false));
        }

        return activityName;
    }

    /**
     * True only for a non-null result that reports granted; a null result counts as not locked.
     */
    public static boolean isLocked(LockResult lock) {
        return lock != null && lock.granted();
    }

    /**
     * Returns a message key, not translated text: callers pass it to Lang.get or Lang.toKey. E.g.
     * EDIT gives "common.lock.reason.activity.edit" when longText is false and
     * "common.lock.reason.activity.edit.long" when true.
     */
    public static String getLocalizedReasonText(LOCK_REASON reason, boolean longText) {

        String localizedReasonText = longText ? LOCK_TO_LONG_TITLE_KEY.get(reason) : LOCK_TO_TITLE_KEY.get(reason);
        // A reason with no entry in the chosen map throws FeatureNotSupportedException rather than
        // returning null, so callers never have to handle a missing key.
        if (null == localizedReasonText) {
            throw new FeatureNotSupportedException("Lock reason unsupported: " + reason);
        }
        return localizedReasonText;
    }

    /**
     * True when any of the status's reasons is one of the thirteen listed job-run or recovery
     * reasons; other reasons such as RUN, MERGE_JOB or BARE_METAL_RECOVERY do not count.
     */
    public static boolean isLockedByJobRun(LockedStatus lockStatus) {
        // A null status or a null reason list is treated as not locked by a job run.
        if (lockStatus == null || lockStatus.getLockReasons() == null) {
            return false;
        }

        // anyMatch returns false for an empty list, so a status with no reasons is not locked by a
        // job run.
        return lockStatus.getLockReasons().stream()
                .anyMatch(i ->
                        i == LOCK_REASON.BACKUP_JOB_RUN
                                || i == LOCK_REASON.BACKUP_COPY_JOB_RUN

                                || i == LOCK_REASON.REPLICATION_JOB_RUN
                                || i == LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN

                                || i == LOCK_REASON.RECOVERY_JOB_RUN
                                || i == LOCK_REASON.RECOVERY_VMS_FROM_TAPE
                                || i == LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE

                                || i == LOCK_REASON.REPLICA_FAILOVER_JOB_RUN
                                || i == LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN
                                || i == LOCK_REASON.REPLICA_FAILBACK_JOB_RUN

                                || i == LOCK_REASON.FLASH_BOOT
                                || i == LOCK_REASON.SITE_RECOVERY_ACTION
                                || i == LOCK_REASON.GRANULAR_RECOVERY
                );
    }

    /**
     * Either argument may be null and is then ignored; the result is false when both are null.
     */
    public static boolean isBusyForAttach(@N LockedStatus repository, @N LockedStatus transporter) {
        // The repository blocks attach when it is held shared or exclusive, but the transporter
        // only when held exclusive. E.g. repository null and transporter shared gives false, while
        // repository shared gives true whatever the transporter's state.
        return (repository != null && (repository.isShared() || repository.isExclusive()))
                || (transporter != null && transporter.isExclusive());
    }
}
