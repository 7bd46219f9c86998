package com.company.product.services.job.executionStep.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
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

import java.util.ArrayList;
import java.util.Arrays;

import org.hibernate.annotations.Type;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The processing of one job object in one job execution.
 */
@Entity
@Table(name = "JobExecutionSteps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionStep implements Identifiable {

    /**
     * Also stored by ordinal, so only append new states.
     */
    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED;

        public boolean isTerminal() {
            return this != WAITING && this != RUNNING;
        }
    }

    public enum VERIFICATION_STATE {
        FAILED,
        SKIPPED,
        STOPPED,
        SUCCEEDED,
        WAITING
    }

    public enum WAITING_REASON {
        DRIVE_BUSY,
        TAPE_CARTRIDGE_BUSY,
        WAITING_INSERTED_TAPE,
        WAITING_NEW_TAPE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId")
    private Job job;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobExecutionId")
    private JobExecution jobExecution;

    @OneToMany(mappedBy = "jobExecutionStep", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<LogicalStep> logicalSteps = new ArrayList<>();

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    private Integer skippedItemsCount;

    private JobExecutionStep.VERIFICATION_STATE verificationState;

    private Boolean fullBackup;

    private JobExecutionStep.STATE state;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startedWaiting;

    private String sourceVid;

    private Long dataTransferred;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    private Long duration;

    private Integer bottleneckSourcePercent;

    private Integer bottleneckSourceTransporterPercent;

    private Integer bottleneckNetworkPercent;

    private Integer bottleneckTargetTransporterPercent;

    private Integer bottleneckTargetWritePercent;

    private Integer progress;

    private Long processedItem;

    private Long newProcessedItem;

    private String transporterModes;

    private Long speed;

    private Long dataTransferredUncompressed;

    private Long bandwidthLimit;

    private JobExecutionStep.WAITING_REASON waitingReason;

    private String waitingForVid;

    private Long waitingTimeout;

    private String verificationScreenshotName;

    private Integer runCount;

    private Long dataTransferredLastRetry;

    private Long dataTransferredUncompressedLastRetry;

    private String sourceTransporterHostVid;

    private String targetTransporterHostVid;

    private Long jobScheduleId;

    private String targetTransporterModes;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    /**
     * The source side transport modes, kept as comma-separated names; null when none were reported.
     */
    public JobOptions.TRANSPORTER_MODE[] getTransporterModes() {
        return transporterModes == null || transporterModes.isEmpty() ? null
                : Arrays.stream(transporterModes.split(",")).map(JobOptions.TRANSPORTER_MODE::valueOf).toArray(JobOptions.TRANSPORTER_MODE[]::new);
    }

    public boolean hasLogicalSteps() {
        return logicalSteps != null && !logicalSteps.isEmpty();
    }

    public boolean isSucceeded() {
        return state == STATE.SUCCEEDED;
    }

    public boolean isFailedWithFullBackup() {
        return state == STATE.FAILED && Boolean.TRUE.equals(fullBackup);
    }

    /**
     * Milliseconds from the start of the step to its end, or until now while it runs; null before it
     * started.
     */
    public Long getTotalDuration() {
        if (started == null) {
            return null;
        }
        DateTime end = finished == null ? DateTime.now() : finished;
        return end.getMillis() - started.getMillis();
    }
}
