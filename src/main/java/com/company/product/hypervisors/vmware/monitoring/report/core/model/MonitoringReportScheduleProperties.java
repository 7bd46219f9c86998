/*
 * JPA entity storing one report's schedule settings, tied to the report by reportId. It holds an
 * enabled flag, a schedule type, optional start and end times, a timezone name and offset, and the
 * OnDays and Every integers. Setters return this, so settings can be chained. The timezone name is
 * normalized by TimeZoneIds in both setTimezone and the copy constructor. Time calculations do not
 * use the stored name directly; they use the zone that ScheduleUtils.resolveTimezone derives from
 * enabled, type and that name.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

/**
 * With field access, Hibernate reads and writes the fields directly. Loading a row therefore
 * bypasses setTimezone and its normalization. Rows are kept in the second-level cache with
 * read-write concurrency.
 */
@Entity
@Table(name = "vmware_MonitoringReportScheduleProperties")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MonitoringReportScheduleProperties implements Identifiable {

    /**
     * Equals the reportId field name, for code that refers to that attribute by name.
     */
    public static final String FIELD_REPORT_ID = "reportId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    @Basic
    @Column(name = "ScheduleType", nullable = false)
    private ScheduleConstants.ScheduleType type;

    @Basic
    @Column(name = "StartTime", nullable = true)
    private Time startTime;

    @Basic
    @Column(name = "EndTime", nullable = true)
    private Time endTime;

    @Basic
    @Column(name = "TimezoneName", nullable = false)
    private String timezone;

    /**
     * Because the field is a primitive int, an instance that never had the offset set holds 0, not
     * null.
     */
    @Basic
    @Column(name = "TimezoneOffsetMs", nullable = true)
    private int timezoneOffsetMs;

    /**
     * OnDays and Every are nullable Integers; this class only stores them and never interprets
     * them.
     */
    @Basic
    @Column(name = "OnDays", nullable = true)
    private Integer on;

    @Basic
    @Column(name = "Every", nullable = true)
    private Integer every;

    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    public MonitoringReportScheduleProperties() {
    }

    /**
     * The copy keeps the same id and reportId. Of all the fields, only the timezone is passed
     * through normalize again.
     */
    public MonitoringReportScheduleProperties(MonitoringReportScheduleProperties that) {
        this.id = that.id;
        this.enabled = that.enabled;
        this.type = that.type;
        this.startTime = that.startTime;
        this.endTime = that.endTime;
        // Copying through normalize means that a copy of a loaded row, whose name skipped
        // setTimezone, still ends up with a normalized name.
        this.timezone = TimeZoneIds.normalize(that.timezone);
        this.timezoneOffsetMs = that.timezoneOffsetMs;
        this.on = that.on;
        this.every = that.every;
        this.reportId = that.reportId;
    }

    /**
     * Uses the resolved zone rather than the raw field. Because enabled and type are passed along
     * with the name, the zone applied may differ from the stored one.
     */
    public DateTime getCurrentTimeInTz() {
        return DatetimeUtils.getCurrentDatetimeInTz(ScheduleUtils.resolveTimezone(enabled, getType(), timezone));
    }

    /**
     * Performs the same resolution as getCurrentTimeInTz but returns the zone name instead of the
     * current time.
     */
    public String resolveTimezone() {
        return ScheduleUtils.resolveTimezone(enabled, getType(), timezone);
    }

    /**
     * Calling equals on the constant means a null type gives false instead of a
     * NullPointerException.
     */
    public boolean isPeriodic() {
        return ScheduleConstants.ScheduleType.PERIODICALLY.equals(type);
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * No name column exists, so Identifiable's name is null for every schedule.
     */
    @Override
    public String getName() {
        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ScheduleConstants.ScheduleType getType() {
        return type;
    }

    public MonitoringReportScheduleProperties setType(ScheduleConstants.ScheduleType type) {
        this.type = type;
        return this;
    }

    public Time getStartTime() {
        return startTime;
    }

    public MonitoringReportScheduleProperties setStartTime(Time startTime) {
        this.startTime = startTime;
        return this;
    }

    public Time getEndTime() {
        return endTime;
    }

    public MonitoringReportScheduleProperties setEndTime(Time endTime) {
        this.endTime = endTime;
        return this;
    }

    /**
     * This setter and the copy constructor are the only paths that normalize the name.
     */
    public MonitoringReportScheduleProperties setTimezone(String timezone) {
        this.timezone = TimeZoneIds.normalize(timezone);
        return this;
    }

    public Integer getOn() {
        return on;
    }

    public MonitoringReportScheduleProperties setOn(Integer on) {
        this.on = on;
        return this;
    }

    public Integer getEvery() {
        return every;
    }

    public MonitoringReportScheduleProperties setEvery(Integer every) {
        this.every = every;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public MonitoringReportScheduleProperties setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Long getReportId() {
        return reportId;
    }

    public MonitoringReportScheduleProperties setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    public int getTimezoneOffsetMs() {
        return timezoneOffsetMs;
    }

    public MonitoringReportScheduleProperties setTimezoneOffsetMs(int timezoneOffsetMs) {
        this.timezoneOffsetMs = timezoneOffsetMs;
        return this;
    }

    /**
     * timezoneOffsetMs is left out of this text; every other field starts on its own line.
     */
    @Override
    public String toString() {
        return "MonitoringReportScheduleProperties{" +
                "\nid=" + id +
                ",\n enabled=" + enabled +
                ",\n type=" + type +
                ",\n startTime=" + startTime +
                ",\n endTime=" + endTime +
                ",\n timezone='" + timezone + '\'' +
                ",\n on=" + on +
                ",\n every=" + every +
                ",\n reportId=" + reportId +
                '}';
    }

}
