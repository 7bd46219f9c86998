package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Logical step, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LogicalStepDto {

    private STATE stateJobExecutionStep;
    private DateTime finishedJobExecutionStep;
    private DateTime startedJobExecutionStep;
    private Integer maxProgress;
    private Integer processedProgress;
    private Integer runCount;
    private DateTime finished;
    private DateTime started;
    private Long newProcessedItem;
    private Long processedItem;
    private STATE state;
    private STEP step;
    private Long id;
    private long duration;
    private long durationJobExecutionStep;

    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    public enum STEP {
        INIT,
        WAIT_FOR_TRANSPORTER,
        APPLY_RETENTION_POLICY,
        COMPLETE,
        MAILBOX_BACKUP_USER_DATA,
        MAILBOX_BACKUP_FOLDER_STRUCTURE,
        MAILBOX_BACKUP_PROCESS_CONTENT,
        MAILBOX_BACKUP_ATTACHMENT,
        ONEDRIVE_BACKUP_DRIVE_METADATA,
        ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
        TEAM_BACKUP_METADATA,
        TEAM_BACKUP_ITEM_METADATA_AND_CONTENT,
        SHAREPOINT_BACKUP_SITE_METADATA,
        SHAREPOINT_BACKUP_LISTS_CONTENT,
        SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT,
        GROUP_BACKUP_DATA,
        CALCULATING_OBJECT_SIZE,
        GROUP_BACKUP_CONVERSATION_STRUCTURE,
        BANDWIDTH_ALLOCATION,
        SNAPSHOT_CREATION,
        DATA_TRANSFER,
        EXCHANGE_LOGS_TRUNCATION,
        SQL_SERVER_LOGS_TRUNCATION,
        VM_VERIFICATION,
        CHECKPOINT_CREATION,
        SNAPSHOT_DELETION,
        REMOVING_OLD_SNAPSHOTS,
        MERGE_RECOVERY_POINTS
    }
}
