/*
 * JPA entity recording one logical phase of a job's execution step: which phase it is, its
 * lifecycle state, start and finish times, run count and progress. Each row belongs to a parent
 * JobProcessExecutionStep through a lazy many-to-one and is kept in Hibernate's second-level cache
 * with read-write concurrency. The state helpers sort a row into running, unfinished or terminal.
 */
package com.company.product.services.job.jobExecution.model;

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

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Table(name = "JobProcessLogicalSteps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class JobProcessLogicalStep implements Identifiable {
    /**
     * Equals the name of the association field below, so renaming that field without this constant
     * would put them out of step.
     */
    public static final String JOB_EXECUTION_STEP_FIELD = "jobProcessExecutionStep";
    public static final String STEP_FIELD = "step";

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

    /**
     * Stored by ordinal like STEP, so new states belong at the end.
     */
    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }

    /**
     * Every state except WAITING and RUNNING, the exact complement of isNotFinishState for a
     * non-null state; the list is fixed-size, so add or remove throws.
     */
    public static final List<STATE> TERMINAL_STATES = Arrays.asList(
            STATE.STOPPED,
            STATE.FAILED,
            STATE.SUCCEEDED,
            STATE.SKIPPED
    );

    /**
     * The parent step is still null here, and its join column is not nullable, so it must be set
     * before persisting.
     */
    public JobProcessLogicalStep(STEP step, STATE state) {
        this.step = step;
        this.state = state;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Left out of equals, hashCode and toString so those calls never load the lazy parent.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobProcessExecutionStepId", nullable = false)
    private JobProcessExecutionStep jobProcessExecutionStep;

    @Basic
    @Column(name = "Step", nullable = false)
    private STEP step;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Basic
    @Column(name = "RunCount")
    private Integer runCount;

    @Basic
    @Column(name = "Progress")
    private Integer progress;

    @Override
    public Long getId() {
        return id;
    }

    public boolean isRunning() {
        // Comparing from the constant makes a null state give false rather than throw.
        return STATE.RUNNING.equals(getState());
    }

    public boolean isNotFinishState() {
        return STATE.WAITING.equals(getState())
                || STATE.RUNNING.equals(getState());
    }

    @Override
    public String getName() {
        // Before the identity column assigns an id this returns the text "null".
        return String.valueOf(id);
    }
}
