/*
 * JPA entity recording one vid excluded from a report. It is tied to the report only by a plain
 * Long reportId, with no JPA association, and FIELD_REPORT_ID names that property for queries.
 */
package com.company.product.services.datasecurity.report.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vmware_MonitoringReportExcludedVids")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportExcludedVid implements Identifiable {
	/**
	 * Must match the reportId field name, because properties are mapped from fields.
	 */
	public static final String FIELD_REPORT_ID = "reportId";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "ReportId", nullable = false)
	private Long reportId;

	/**
	 * Non-null, so setExcludedVid needs a non-null value before the row is saved.
	 */
	@Basic
	@Column(name = "ExcludedVid", nullable = false)
	private String excludedVid;

	/**
	 * Nullable, and nothing in this class fills it, so it stays null unless a caller sets it.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Always returns null because the entity has no name column, so code that shows or sorts
	 * Identifiable names must handle null here.
	 */
	@Override
	public String getName() {
		return null;
	}

	public MonitoringReportExcludedVid setId(Long id) {
		this.id = id;
		return this;
	}

	public Long getReportId() {
		return reportId;
	}

	public MonitoringReportExcludedVid setReportId(Long reportId) {
		this.reportId = reportId;
		return this;
	}

	public String getExcludedVid() {
		return excludedVid;
	}

	public MonitoringReportExcludedVid setExcludedVid(String excludedVid) {
		this.excludedVid = excludedVid;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public MonitoringReportExcludedVid setAdded(DateTime added) {
		this.added = added;
		return this;
	}
}
