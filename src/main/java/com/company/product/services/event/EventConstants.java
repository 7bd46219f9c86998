package com.company.product.services.event;

public final class EventConstants {
    /**
     * Holds constants only and is never instantiated.
     */
    private EventConstants() {
    }

    public static enum DIGEST_STATE {
        PENDING,
        DEFERRED;

        private DIGEST_STATE() {
        }
    }

    public static enum ACTIVITY {
        NONE,
        REPLICATION,
        BACKUP,
        FLASH_BOOT,
        VM_VERIFICATION,
        RECOVER_BACKUP,
        RECOVER_VM,
        BACKUP_COPY,
        EXCHANGE_LOG_TRUNCATION,
        SQL_LOG_TRUNCATION,
        SITE_RECOVERY,
        FAILOVER,
        FAILBACK,
        RECOVER_BACKUP_FROM_TAPE_TO_REPO,
        RECOVER_BACKUP_FROM_TAPE_TO_VM,
        REAL_TIME_REPLICATION,
        REAL_TIME_REPLICA_FAILOVER,
        BACKUP_REPO_MIGRATION,
        FILE_LEVEL
    }

    public static enum SOURCE {
        DEFAULT,
        AUTH,
        SETTINGS_SERVICE,
        DISCOVERY,
        JOB_EXECUTION,
        TRANSPORTER,
        JOB,
        SETTINGS,
        SUPPORT,
        SCHEDULING,
        LICENSING,
        PLUGIN,
        BACKUP,
        ICT,
        DEPRECATED_CLOUD,
        REPORTING,
        FLR,
        MT,
        STORAGE_FOLDER,
        LOCK_SERVICE,
        MAINTENANCE,
        VIRTUAL_MOUNT,
        EXPORT_BACKUP,
        RTS,
        SELF_BACKUP,
        BANDWIDTH_THROTTLING,
        VOLATILE_OBJECT,
        AUTO_UPDATE,
        TAPE,
        TAPE_CARTRIDGE_LIST,
        AD_DOMAIN,
        GROUP,
        MONITORING,
        EXTERNAL_DATABASE,
        MSP,
        BMR,
        BACKUP_REPO_MIGRATION,
        JOURNAL_SERVICE,
        SETUP_RTR_SERVICE,
        RANSOMWARE_SCAN
    }

    /**
     * Cached once because values() returns a new array on every call, so callers can index this
     * one instead.
     */
    public static SOURCE[] SOURCE_VALUES = SOURCE.values();
}
