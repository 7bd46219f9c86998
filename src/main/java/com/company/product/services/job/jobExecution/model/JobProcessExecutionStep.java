/*
 * Persists one pre- or post-process phase of a job execution as a row in JobProcessExecutionSteps,
 * tied to its JobExecution and owning an ordered list of JobProcessLogicalStep children. Callers
 * move it through STATE and record timestamps, progress, run count and duration. getTotalDuration
 * derives elapsed time from the timestamps. Saving or deleting this entity cascades to its logical
 * steps.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@NoArgsConstructor
@Table(name = "JobProcessExecutionSteps")
@Access(AccessType.FIELD)
@EqualsAndHashCode
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class JobProcessExecutionStep implements Identifiable {
    public static final String JOB_EXECUTION_FIELD = "jobExecution";

    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED;

        /**
         * True for STOPPED, FAILED, SUCCEEDED and SKIPPED, the same set as TERMINAL_STATES; only
         * WAITING and RUNNING are non-terminal.
         */
        public boolean isTerminal() {
            return STOPPED == this
                    || FAILED == this
                    || SUCCEEDED == this
                    || SKIPPED == this;
        }
    }

    public enum TYPE {
        PRE_JOB_PROCESS,
        POST_JOB_PROCESS
    }

    /**
     * Fixed-size list from Arrays.asList, so add or remove throws UnsupportedOperationException;
     * it must stay in step with STATE.isTerminal.
     */
    public static final List<STATE> TERMINAL_STATES = Arrays.asList(
            STATE.STOPPED,
            STATE.FAILED,
            STATE.SUCCEEDED,
            STATE.SKIPPED
    );

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "JobExecutionId", nullable = false)
    private JobExecution jobExecution;

    /**
     * Lazily loaded in ascending id order; cascade ALL applies persist, merge and remove on this
     * step to each logical step as well.
     */
    @OneToMany(mappedBy = "jobProcessExecutionStep", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy(clause = "id ASC")
    private List<JobProcessLogicalStep> logicalSteps;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Duration")
    private Long duration;

    @Basic
    @Column(name = "RunCount")
    private Integer runCount;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Returns the id as text, so an unsaved entity with a null id yields the string "null".
        return String.valueOf(id);
    }

    public boolean hasLogicalSteps() {
        return !CollectionUtils.isNullOrEmpty(getLogicalSteps());
    }

    /**
     * Milliseconds from started to finished, or to the current time while RUNNING, even if
     * finished is already set; 0 when either end is null. Example: started at 10,000 ms and
     * finished at 12,500 ms gives 2,500.
     */
    public Long getTotalDuration() {
        DateTime finishDate = isRunning() ? DateTime.now() : getFinished();
        DateTime startDate = getStarted();

        return ((startDate != null) && (finishDate != null)) ? (finishDate.getMillis() - getStarted().getMillis()) : 0L;
    }

    public boolean isRunning() {
        return STATE.RUNNING.equals(this.state);
    }

    @Override
    public String toString() {
        return "JobProcessExecutionStep{" +
                "id=" + id +
                ", started=" + started +
                ", finished=" + finished +
                ", state=" + state +
                ", type=" + type +
                ", runCount=" + runCount +
                ", duration=" + duration +
                ", progress=" + progress +
                "}";
    }
}
