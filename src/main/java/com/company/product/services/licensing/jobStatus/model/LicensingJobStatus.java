package com.company.product.services.licensing.jobStatus.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * How a job stands against the limits of the licence: per kind of limit whether the job is within
 * it, violates it, or violates it and is disabled for that, and since when.
 */
@Entity
@Table(name = "LicensingJobStatuses")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class LicensingJobStatus {

    public enum LIMIT_STATE {
        OK,
        VIOLATED,
        VIOLATED_DISABLED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "JobId", nullable = false)
    private Long jobId;

    @Enumerated(EnumType.STRING)
    @Column(name = "SocketState")
    private LIMIT_STATE socketState = LIMIT_STATE.OK;

    @Enumerated(EnumType.STRING)
    @Column(name = "VmState")
    private LIMIT_STATE vmState = LIMIT_STATE.OK;

    @Enumerated(EnumType.STRING)
    @Column(name = "ProtectedVmState")
    private LIMIT_STATE protectedVmState = LIMIT_STATE.OK;

    @Column(name = "SocketViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime socketViolationDate;

    @Column(name = "VmViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime vmViolationDate;

    @Column(name = "EditionViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime editionViolationDate;

    /**
     * The job violates some limit of the licence.
     */
    public boolean isInOffendingState() {
        return socketState != LIMIT_STATE.OK || vmState != LIMIT_STATE.OK || protectedVmState != LIMIT_STATE.OK;
    }

    /**
     * The job was disabled for violating a limit.
     */
    public boolean reachedTerminalState() {
        return socketState == LIMIT_STATE.VIOLATED_DISABLED || vmState == LIMIT_STATE.VIOLATED_DISABLED
                || protectedVmState == LIMIT_STATE.VIOLATED_DISABLED;
    }
}
