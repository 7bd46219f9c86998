/*
 * Stores one logical step of a job execution step as a JPA entity in the JobLogicalSteps table,
 * kept in the second-level cache with read-write concurrency. An instance starts from the (step,
 * state) constructor. Callers fill it through chainable setters that each return this, so calls
 * can be strung together before saving. The owning JobExecutionStep is linked lazily, and small
 * helpers classify the current state and step for callers.
 */
package com.company.product.services.job.executionStep.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Getter
@NoArgsConstructor
@Entity
@Table(name = "JobLogicalSteps")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Access(AccessType.FIELD)
@Accessors(chain = true)
public class LogicalStep implements Identifiable {
    // field names used in attribute lookups
    public static final String JOB_EXECUTION_STEP_FIELD = "jobExecutionStep";
    /**
     * These strings must match the Java field names below exactly; renaming a field without
     * updating its constant breaks any lookup that uses it.
     */
    public static final String STEP_FIELD = "step";
    public static final String RUNCOUNT_FIELD = "runCount";

    /**
     * The database identity column assigns the id on insert, so it is null until the entity is
     * persisted. The Lombok setter returns this because of the chained-accessors setting.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Setter
    private Long id;
    /**
     * Loaded lazily, so reading its properties outside an open session can fail. The join column
     * is not nullable, so every logical step must be attached to a JobExecutionStep before it is
     * saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobExecutionStepId", nullable = false)
    private JobExecutionStep jobExecutionStep;
    @Basic
    @Column(name = "Step", nullable = false)
    private STEP step;
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;
    /**
     * The constructor leaves both item counters null while their columns are declared not
     * nullable, so callers must set them before the row is written.
     */
    @Basic
    @Column(name = "ProcessedItem", nullable = false)
    private Long processedItem;
    @Basic
    @Column(name = "NewProcessedItem", nullable = false)
    private Long newProcessedItem;
    /**
     * All five DateTime fields go through the custom Hibernate type named here rather than a
     * standard temporal mapping.
     */
    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;
    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;
    @Basic
    @Column(name = "runCount")
    private Integer runCount;
    @Basic
    @Column(name = "processedProgress")
    private Integer processedProgress;
    @Basic
    @Column(name = "maxProgress")
    private Integer maxProgress;
    /**
     * These three fields sit beside started, finished and state but are set only through their own
     * setters; nothing in this class copies values between the two groups.
     */
    @Column(name = "startedJobExecutionStep")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startedJobExecutionStep;
    @Column(name = "finishedJobExecutionStep")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finishedJobExecutionStep;
    @Basic
    @Column(name = "stateJobExecutionStep")
    private STATE stateJobExecutionStep;

    /**
     * Sets only step and state; every other field stays null, including the id and the not-null
     * item counters.
     */
    public LogicalStep(STEP step, STATE state) {
        this.step = step;
        this.state = state;
    }

    /**
     * Returns the id as text, which is the string "null" for an entity that has not been persisted
     * yet.
     */
    @Override
    public String getName() {
        return String.valueOf(getId());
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
        /**
         * Removing this constant would shift the ordinal of every constant after it and change the
         * meaning of stored rows.
         */
        @Deprecated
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

    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    /**
     * Example chain: new LogicalStep(INIT, WAITING).setRunCount(1).setProcessedItem(0L) yields one
     * configured instance.
     */
    public LogicalStep setJobExecutionStep(JobExecutionStep jobExecutionStep) {
        this.jobExecutionStep = jobExecutionStep;
        return this;
    }

    public LogicalStep setStep(STEP step) {
        this.step = step;
        return this;
    }

    public LogicalStep setState(STATE state) {
        this.state = state;
        return this;
    }

    public LogicalStep setProcessedItem(Long processedItem) {
        this.processedItem = processedItem;
        return this;
    }

    public LogicalStep setNewProcessedItem(Long newProcessedItem) {
        this.newProcessedItem = newProcessedItem;
        return this;
    }

    public LogicalStep setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public LogicalStep setFinished(DateTime finished) {
        this.finished = finished;
        return this;
    }

    public LogicalStep setRunCount(Integer runCount) {
        this.runCount = runCount;
        return this;
    }

    public LogicalStep setProcessedProgress(Integer processedProgress) {
        this.processedProgress = processedProgress;
        return this;
    }

    public LogicalStep setMaxProgress(Integer maxProgress) {
        this.maxProgress = maxProgress;
        return this;
    }

    public LogicalStep setStartedJobExecutionStep(DateTime startedJobExecutionStep) {
        this.startedJobExecutionStep = startedJobExecutionStep;
        return this;
    }

    public LogicalStep setFinishedJobExecutionStep(DateTime finishedJobExecutionStep) {
        this.finishedJobExecutionStep = finishedJobExecutionStep;
        return this;
    }

    public LogicalStep setStateJobExecutionStep(STATE stateJobExecutionStep) {
        this.stateJobExecutionStep = stateJobExecutionStep;
        return this;
    }

    /**
     * The comparison starts from the constant, so a null state yields false instead of throwing.
     */
    public boolean isRunning() {
        return STATE.RUNNING.equals(getState());
    }

    /**
     * True only for WAITING or RUNNING. STOPPED, FAILED, SUCCEEDED, SKIPPED and a null state all
     * count as finished here.
     */
    public boolean isNotFinishState() {
        return STATE.WAITING.equals(getState()) || STATE.RUNNING.equals(getState());
    }

    /**
     * True for the six per-item content steps of mailbox, OneDrive, Teams and SharePoint backups
     * and false for every other step, GROUP_BACKUP_DATA included. step must be non-null because it
     * is dereferenced directly.
     */
    public boolean isProcessExecutionInfo() {
        return step.equals(LogicalStep.STEP.MAILBOX_BACKUP_PROCESS_CONTENT) ||
                step.equals(LogicalStep.STEP.MAILBOX_BACKUP_ATTACHMENT) ||
                step.equals(LogicalStep.STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT) ||
                step.equals(LogicalStep.STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT) ||
                step.equals(LogicalStep.STEP.SHAREPOINT_BACKUP_LISTS_CONTENT) ||
                step.equals(LogicalStep.STEP.SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT);
    }

    /**
     * Calls name() on step and state, so both must be set. The other fields print as null when
     * unset, and the job-execution-step copies are left out.
     */
    @Override
    public String toString() {
        return "LogicalStep{" +
                "\n step=" + step.name() +
                ",\n state=" + state.name() +
                ",\n started='" + started + "'" +
                ",\n finished='" + finished + "'" +
                ",\n processedItem=" + processedItem +
                ",\n newProcessedItem=" + newProcessedItem +
                ",\n runCount=" + runCount +
                '}';
    }
}
