package com.company.product.services.aptare.core.log.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One row per job execution step of a backup or VM recovery job, flat and readable, for outside reporting tools.
 */
@Entity
@Table(name = "JobExecutionStepLogs")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionStepLog implements Identifiable {

    /**
     * The state of the step's last finished run; the names match those of the step states.
     */
    public enum LAST_STATE {
        NONE, WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED
    }

    /**
     * The state of the step while it runs; SCANNING while the backup is scanned for malware before a recovery.
     */
    public enum CURRENT_STATE {
        NONE, WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED, SCANNING
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "JobExecutionStepId", nullable = false, unique = true)
    private Long jobExecutionStepId;

    @Basic
    @Column(name = "Created", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Basic
    @Column(name = "ServerHost")
    private String serverHost;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "JobName")
    private String jobName;

    @Basic
    @Column(name = "Type")
    private Job.TYPE type;

    @Basic
    @Column(name = "Repository")
    private String repository;

    @Basic
    @Column(name = "Retention", length = 4096)
    private String retention;

    @Basic
    @Column(name = "Schedule", length = 4096)
    private String schedule;

    @Basic
    @Column(name = "JobOptionsSummary", length = 4096)
    private String jobOptionsSummary;

    /**
     * -1 when not known.
     */
    @Basic
    @Column(name = "SavepointSize")
    private Long savepointSize;

    @Basic
    @Column(name = "DataTransferred")
    private Long dataTransferred;

    @Basic
    @Column(name = "StartDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startDate;

    @Basic
    @Column(name = "EndDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime endDate;

    /**
     * In milliseconds, 0 while the step runs.
     */
    @Basic
    @Column(name = "Duration")
    private Long duration;

    @Basic
    @Column(name = "LastState")
    private LAST_STATE lastState;

    @Basic
    @Column(name = "CurrentState")
    private CURRENT_STATE currentState;

}
