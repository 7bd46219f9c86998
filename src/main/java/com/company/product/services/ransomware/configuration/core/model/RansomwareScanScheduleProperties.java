/*
 * JPA entity holding the stored settings of a scheduled ransomware scan: whether it is on, the
 * recurrence fields, the start time, the time zone, and when it was added and updated. Hibernate
 * reads and writes the fields directly and keeps the rows in a read-write second-level cache.
 * Lombok generates a no-arg constructor plus getters and setters, and each setter returns the
 * instance so calls can be chained. The time zone goes through a hand-written setter that
 * normalizes it.
 */
package com.company.product.services.ransomware.configuration.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.TimeZoneIds;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Time;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Because access is by field, Hibernate fills the fields directly when loading, so a time zone
 * read from the database skips the normalizing setter.
 */
@Entity
@Table(name = "RansomwareScanScheduleProperties")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RansomwareScanScheduleProperties implements Identifiable {

    /**
     * The database assigns the value on insert, so it is null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /** Whether this scheduled scan is enabled. */
    @Basic()
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    @Basic()
    @Column(name = "ScheduleType")
    private ScheduleConstants.ScheduleType scheduleType;

    @Basic()
    @Column(name = "MonthlyEveryType")
    private ScheduleConstants.MonthlyEveryType monthlyEveryType;

    @Basic()
    @Column(name = "DayOfWeek")
    private Integer dayOfWeek;

    @Basic()
    @Column(name = "DayOfMonth")
    private Integer dayOfMonth;

    @Basic()
    @Column(name = "Month")
    private Integer month;

    /** The time when the scheduled scan should run. */
    @Basic()
    @Column(name = "StartTime", nullable = false)
    private Time startTime;

    @Basic()
    @Column(name = "EveryType")
    private ScheduleConstants.EveryType everyType;

    /**
     * The column is non-null, so a time zone must be set before saving.
     */
    @Basic()
    @Column(name = "TimezoneName", nullable = false)
    private String timezone;

    /**
     * The Java name differs from the column name OnDays, so queries on this field must use the
     * column name.
     */
    @Basic()
    @Column(name = "OnDays")
    private Integer on;

    @Basic()
    @Column(name = "Every")
    private Integer every;

    /** Time when this schedule has been added to the service. */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /** Time when this schedule has been updated. */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
	public Long getId() {
		return id;
	}

    /**
     * Code that asks an Identifiable for a name always gets null from this entity.
     */
    @Override
    public String getName() {
        return null;
    }
    
    /**
     * Replaces the Lombok setter, so every time zone set in code is stored in normalized form, and
     * the instance is still returned for chaining.
     */
    public RansomwareScanScheduleProperties setTimezone(String timezone) {
    	this.timezone = TimeZoneIds.normalize(timezone);
        return this;
    }

}
