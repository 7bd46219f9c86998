package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Job process logical step, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobProcessLogicalStepDto {

    private int maxProgress;
    private Integer processedProgress;
    private Integer runCount;
    private DateTime finished;
    private DateTime started;
    private STATE state;
    private STEP step;
    private Long id;
    private long duration;

    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    public enum STEP {
        PRE_LOCK_JOB,
        CHECK_FAULT_TOLERANCE,
        CREATE_JOB_EXECUTION_STEPS,
        PRE_QUEUE_JOB_OBJECTS,
        PRE_DETECT_JOB_STATE,
        RUN_PRE_JOB_SCRIPTS,
        PRE_REFRESH_STORAGES,
        INVENTORY_REFRESH,
        REFRESH_INACCESSIBLE_TRANSPORTERS,
        DETECT_AVAILABLE_TRANSPORTERS,
        CREATE_PLUGIN_SERVICES,
        PREPARE_BACKUP_FROM_SNAPSHOT,
        CLEAN_UP_BACKUP_FROM_SNAPSHOT,
        APPLY_CHANGE_TRACKING,
        POST_QUEUE_JOB_OBJECTS,
        RUN_POST_JOB_SCRIPTS,
        POST_REFRESH_STORAGES,
        POST_DETECT_JOB_STATE,
        SEND_JOB_REPORT,
        RUN_INFRASTRUCTURE_CHANGE_TOLERANCE,
        POST_LOCK_JOB,
        APPLY_SAVE_SLOT,
        APPLY_JOB_MERGE_SLOT,
        WAIT_FOR_TRANSPORTER_DEPLOYMENT,
        VM_FOLDER_REFRESH,
        CHECK_DATASTORE_SPACE
    }
}
