/*
 * JPA entity holding one ransomware scan configuration: its active state, scan mode and method,
 * trigger type, optional scan server and schedule, timeout, and retry settings. Hibernate maps it
 * field by field to the RansomwareScanConfiguration table, with a read-write second-level cache.
 * Lombok generates the no-arg constructor, equals/hashCode, and getters and setters, where each
 * setter returns this for chaining. Every DateTime column is stored as a millisecond long through
 * a custom Hibernate type.
 */
package com.company.product.services.ransomware.configuration.core.model;

import static jakarta.persistence.AccessType.FIELD;
import static jakarta.persistence.FetchType.LAZY;
import static jakarta.persistence.GenerationType.IDENTITY;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;

import jakarta.persistence.Access;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Access(FIELD)
@Table(name = "RansomwareScanConfiguration")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Data
@NoArgsConstructor
@Accessors(fluent = false, chain = true)
public class RansomwareScanConfiguration implements Identifiable {

    /**
     * Public defaults for callers to apply; no field is initialised from them, so a new instance
     * holds null until set, and the non-null columns must be filled before persisting.
     */
    public static final Long SCAN_TIMEOUT_DEFAULT_VALUE = 24L;
    public static final Integer AUTO_RETRY_FAILED_SAVEPOINTS_DEFAULT_VALUE = 3;
    public static final Integer RETRY_INTERVAL_DEFAULT_VALUE = 10;

    public static final String COLUMN_ID = "id";

    @Id
    @GeneratedValue(strategy = IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Column(name = "ScanMode", nullable = false)
    private SCAN_MODE scanMode;

    @Column(name = "StartDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startDate;

    @Column(name = "EndDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime endDate;

    @Column(name = "ScanMethod", nullable = false)
    private SCAN_METHOD scanMethod;

    /**
     * Lazily loaded, so reading its fields outside an open session can fail with Hibernate's
     * lazy-initialisation error.
     */
    @OneToOne(fetch = LAZY)
    @JoinColumn(name = "scanServerId")
    private ScanServer scanServer;

    @Basic
    @Column(name = "ScanTimeOut", nullable = false)
    private Long scanTimeOut;

    @Basic
    @Column(name = "TriggerType", nullable = false)
    private SCAN_TRIGGER_TYPE triggerType;

    /**
     * The join column is nullable, so a configuration can exist without a schedule.
     */
    @OneToOne(fetch = LAZY)
    @JoinColumn(name = "scheduleId")
    private RansomwareScanScheduleProperties schedule;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "LastScheduledRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledRunAttempt;

    @Basic
    @Column(name = "AutoRetryFailedSavepoints")
    private Integer autoRetryFailedSavepoints;

    @Basic
    @Column(name = "RetryInterval")
    private Integer retryInterval;

    /**
     * Explicit getter for Identifiable; it returns the database-generated id, which is null before
     * the first insert.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Always null here, so any Identifiable caller that uses the name must cope with null.
        return null;
    }

    /**
     * A null state counts as not enabled, as does DISABLED.
     */
    public boolean isEnabled() {
        return state == STATE.ACTIVE;
    }

    public enum STATE {
        ACTIVE,
        DISABLED
    }

    public enum SCAN_MODE {
        SCAN_ALL_UNSCANNED,
        SCAN_IN_RANGE
    }

    public enum SCAN_METHOD {
        ANTIVIRUS_SCAN
    }

    public enum SCAN_TRIGGER_TYPE {
        SCAN_AFTER_BACKUP,
        SCAN_ON_SCHEDULE,
        SCAN_ON_DEMAND
    }
}
