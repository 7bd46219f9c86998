/*
 * Holds the lock vocabulary shared with LockService: builders for string lock targets, and the
 * LOCK_REASON enum passed to most lock overloads and to refresh, replaceTimedLock and
 * claimTimedLock. The target builders join a fixed prefix and a numeric id into one key, so
 * different kinds of lock on the same id get different keys because the prefixes differ. Each
 * LOCK_REASON carries its own string value, read through a Lombok-generated getter, which does not
 * follow mechanically from the constant name. The class keeps no state and cannot be instantiated.
 */
package com.company.product.services.util.lock;

import lombok.Getter;

public final class LockingConstants {

    /**
     * Each prefix ends in a colon that separates the kind from the id; editing one changes every
     * target key its matching builder returns.
     */
    private static final String SAVEPOINT_MUTATION_TARGET_PREFIX = "boSavepointMutation:";
    private static final String GUEST_ITEM_RECOVERY_SESSION_TARGET_PREFIX = "spGuestItemRecoverySession:";

    /**
     * Builds the target with an inline prefix rather than a constant; repositoryId 7 gives
     * "fiJobRepositoryRepair:7", and a null id yields "fiJobRepositoryRepair:null" through string
     * concatenation.
     */
    public static String fiJobRepositoryRepairTarget(Long repositoryId) {
        return "fiJobRepositoryRepair:" + repositoryId;
    }

    /**
     * Private constructor keeps this a static-only holder.
     */
    private LockingConstants() {
    }

    /**
     * Keyed by savepoint id, so savepointId 15 gives "spGuestItemRecoverySession:15".
     */
    public static String guestItemRecoverySessionTarget(Long savepointId) {
        return GUEST_ITEM_RECOVERY_SESSION_TARGET_PREFIX + savepointId;
    }

    /**
     * Keyed by backup object id, not savepoint id, so all savepoint mutations of one backup object
     * share one target; for example, 42 gives "boSavepointMutation:42".
     */
    public static String savepointMutationTarget(Long backupObjectId) {
        return SAVEPOINT_MUTATION_TARGET_PREFIX + backupObjectId;
    }

    /**
     * Each constant's string differs from its name in casing and sometimes in spelling, so code
     * must read value rather than derive text from name(); for example, FLASH_BOOT maps to
     * "flashvmBoot" and SELF_HEALING to "selfhealing".
     */
    public static enum LOCK_REASON {
        CREATE("create"),
        IMPORT("import"),
        EDIT("edit"),
        DELETE("delete"),
        ENABLE("enable"),
        DISABLE("disable"),
        REFRESH("refresh"),
        DISCOVER("discover"),

        ROLLBACK("rollback"),
        SEND("send"),
        RUN("run"),
        BACKUP_JOB_RUN("backupJobRun"),
        REPLICATION_JOB_RUN("replicationJobRun"),
        REAL_TIME_REPLICATION_JOB_RUN("realtimeReplicationJobRun"),
        BACKUP_COPY_JOB_RUN("backupCopyJobRun"),
        RECOVERY_JOB_RUN("recoveryJobRun"),
        REPLICA_FAILOVER_JOB_RUN("replicaFailoverJobRun"),
        REALTIME_REPLICA_FAILOVER_JOB_RUN("realtimeReplicaFailoverJobRun"),
        REPLICA_FAILBACK_JOB_RUN("replicaFailbackJobRun"),
        FLASH_BOOT("flashvmBoot"),
        SITE_RECOVERY_ACTION("siteRecoveryAction"),
        GRANULAR_RECOVERY("granularRecovery"),
        APPLY_ICT("applyict"),
        REMOVE_TRANSPORTER_INFO("removeTransporterInfo"),
        MERGE_ESX("mergeEsx"),
        /**
         * The value says "recoveryVmFromTapeJobRun" with a singular Vm, unlike the constant name.
         */
        RECOVERY_VMS_FROM_TAPE("recoveryVmFromTapeJobRun"),
        RECOVERY_BACKUPS_FROM_TAPE("recoveryBackupFromTapeJobRun"),

        EDIT_RUNNING_JOB("editRunningJob"),
        BARE_METAL_RECOVERY("bareMetalRecovery"),

        MERGE_JOB("mergeJob"),
        ADD_EXISTING_REPOSITORY("addExistingRepository"),

        EDIT_BACKUP_REPOSITORY("editBackupRepository"),
        DELETE_BACKUP_REPOSITORY("deleteBackupRepository"),
        REFRESH_BACKUP_REPOSITORY("refreshBackupRepository"),
        DISCOVER_BACKUP_REPOSITORY("discoverBackupRepository"),
        ASSIGN_BACKUP_REPOSITORY("assignBackupRepository"),

        ATTACH("attach"),
        DETACH("detach"),
        SELF_HEALING("selfhealing"),
        BACKUP_VERIFICATION("backupVerification"),
        SPACE_RECLAIM("spaceReclaim"),

        REPAIR("repair"),
        RESIZE("resize"),

        //backup object actions
        CREATE_BACKUP_OBJECT("createBackupObject"),
        REFRESH_BACKUP_OBJECT("refreshBackupObject"),
        DELETE_BACKUP_OBJECT("deleteBackupObject"),
        APPLY_RETENTION("applyRetention"),
        BACKUP_OBJECT_VERIFICATION("backupObjectVerification"),
        REPAIR_BACKUP_OBJECT("repairBackupObject"),

        // savepoint
        CREATE_SAVEPOINT("createSavepoint"),
        DELETE_SAVEPOINT("deleteSavepoint"),
        LOCK_SAVEPOINT("lockSavepoint"),
        EDIT_SAVEPOINT_METADATA("editSavepointMetadata"),

        //transporter actions
        DEPLOY_TRANSPORTER("deployTransporter"),
        EDIT_TRANSPORTER("editTransporter"),
        DELETE_TRANSPORTER("deleteTransporter"),
        DISCOVER_TRANSPORTER("discoverTransporter"),
        START_TRANSPORTER("startTransporter"),
        STOP_TRANSPORTER("stopTransporter"),
        UPGRADE_TRANSPORTER("upgradeTransporter"),
        CHANGE_TRANSPORTER_PORT("changeTransporterPort"),
        CHECK_TRANSPORTER_AVAILABILITY("checkTransporterAvailability"),
        COLLECT_TRANSPORTER_LOGS("collectTransporterLogs"),
        COLLECT_TRANSPORTER_REPOSITORY_METADATA("collectTransporterRepositoryMetadata"),
        /**
         * The value of INJECT_KEY adds the "Transporter" suffix that the constant name lacks.
         */
        INJECT_KEY("injectKeyTransporter"),
        
        // Backup export
        EXPORT_BACKUP("exportBackup"),

        // Mutual exclusion for agent session in-product
        AGENT_SESSION("agentSession"),

        // Backup System
        BACKUP_SYSTEM("backupSystem"),

        // Method invocation rate limiting
        METHOD_INVOCATION_RATE_LIMIT("methodInvocationRateLimit"),

        //tape devices
        DISCOVER_TAPE_DEVICE("discoverTapeDevice"),
        REFRESH_TAPE_DEVICE("refreshTapeDevice"),
        EDIT_TAPE_DEVICE("editTapeDevice"),
        DELETE_TAPE_DEVICE("deleteTapeDevice"),
        ATTACH_TAPE_DEVICE("attachTapeDevice"),
        DETACH_TAPE_DEVICE("detachTapeDevice"),

        //tape cartridges
        SCAN_TAPE_CARTRIDGE("scanTapeCartridge"),
        CHANGE_SLOT_TAPE_CARTRIDGE("changeSlotTapeCartridge"),
        LOAD_TAPE_CARTRIDGE("loadTapeCartridge"),
        UNLOAD_TAPE_CARTRIDGE("unloadTapeCartridge"),
        ERASE_TAPE_CARTRIDGE("eraseTapeCartridge"),
        MARK_AS_FREE_TAPE_CARTRIDGE("markAsFreeTapeCartridge"),
        INIT_TAPE_CARTRIDGE("initTapeCartridge"),

        //tapes drives
        CLEAN_DRIVE("cleanDrive"),

        //bare metal recovery
        BMR_CHECK_CONNECTION("bmrCheckConnection"),
        BMR_CHECK_PATH("bmrCheckPath"),
        BMR_CREATE_BOOTABLE_MEDIA("bmrCreateBootableMedia"),

        SETUP_RTR_SERVICE("setupRtrService"),

        GET_NOTIFICATION("getNotification"),

        GET_EVENT("getEvent"),

        // file indexing
        SEARCH_FILE_INDEXING("searchFileIndexing"),

        //federated repositories
        LOCK_FEDERATED_REPOSITORY_MEMBER("lockFederatedRepositoryMember"),
        MIGRATE_FEDERATED_REPOSITORY_MEMBER("migrateFederatedRepositoryMember"),
        MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT("migrateFederatedRepositoryBackupObject"),

        // journal
        DEPLOY_JOURNAL_SERVICE("deployJournalService"),
        TENANT_DATA_COLLECTION("tenantDataCollection"),

        ACCEPT_ACTIVE_TRANSPORTER_PENDING("acceptActiveTransporterPending"),
        PRODUCT_REGISTRATION("productRegistration"),

        /**
         * This is the last constant, so new reasons go before the semicolon on the next line, with
         * a comma added after this one.
         */
        RANSOMWARE_SCAN("ransomwareScan")
        ;

        /**
         * Lombok generates getValue() for this field; the field itself is package-private, not
         * private.
         */
        @Getter
        final String value;

        /**
         * Stores the text given with each constant; no check rejects a null or repeated value.
         */
        LOCK_REASON(String pValue) {
            value = pValue;
        }
    }
}
