package com.company.product.services.job.run.jobRunner.thread.tasks;

/**
 * The kinds of job runs and stops that the job runner thread is started and stopped with.
 */
public class JobRunTask {

    /**
     * Which job objects a run processes.
     */
    public enum RUN_TYPE {
        ALL,
        FAIL,
        NOT_PROCESSED_ON_LAST_RUN,
        RUN,
        SKIP,
        TEST
    }

    public enum BACKUP_TYPE {
        FULL,
        INCREMENTAL
    }

    public enum FULL_BACKUP_MODE {
        ACTIVE,
        SYNTHETIC
    }

    public enum SITE_RECOVERY_RUN_TYPE {
        RUN,
        TEST
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        HOUR
    }

    public enum FAILOVER_TYPE {
        NORMAL,
        PLANNED
    }

    /**
     * Whether a stop ends the whole job or only the named job objects.
     */
    public enum STOP_TYPE {
        ALL,
        SPECIFIC
    }

    public enum STOP_REASON {
        AUTO,
        CERT_CHANGED,
        DATABASE_SWITCH,
        JOB_SCHEDULE_LIMIT,
        MANUAL,
        PRODUCT_SHUTDOWN,
        PRODUCT_UPDATE,
        REPOSITORY_DETACH,
        SITE_RECOVERY_FAILOVER_ACTION,
        SWITCH,
        TENANT_DISABLE
    }
}
