/*
 * JPA entity that links one source vid to a report through the reportId column, along with the
 * vid's type, an optional discovery item and a position. getName returns the source vid, so
 * anything that names Identifiable objects shows the vid. The FIELD_ constants give the property
 * names used to build queries on this entity.
 */
package com.company.product.services.datasecurity.report.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.HasSourceVid;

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
@Table(name = "vmware_MonitoringReportContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportContainer implements Identifiable, HasSourceVid {
	/**
	 * Each constant must match its field's name exactly, because field access maps properties by
	 * field name. FIELD_IS_MONITORED is "isMonitored" even though the accessors are getMonitored
	 * and setMonitored.
	 */
	public static final String FIELD_REPORT_ID = "reportId";
	public static final String FIELD_IS_MONITORED = "isMonitored";
	public static final String FIELD_SOURCE_VID = "sourceVid";
	public static final String FIELD_SOURCE_TYPE = "sourceType";
	public static final String FIELD_DISCOVERY_ITEM_ID = "discoveryItemId";
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * A plain Long with no JPA association or cascade to MonitoringReport, so removing a report
	 * does not remove its containers through JPA.
	 */
	@Basic
	@Column(name = "ReportId", nullable = false)
	private Long reportId;

	@Basic
	@Column(name = "SourceVid", nullable = false)
	private String sourceVid;

	@Basic
	@Column(name = "SourceType", nullable = false)
	private VmwareConstants.TYPE sourceType;

	/**
	 * Nullable, so a container can exist without a discovery item id, and readers of
	 * getDiscoveryItemId must handle null.
	 */
	@Basic
	@Column(name = "DiscoveryItemId", nullable = true)
	private Long discoveryItemId;

	/**
	 * Non-null column on a boxed Integer, so it must be set before persisting.
	 */
	@Basic
	@Column(name = "Position", nullable = false)
	private Integer position;

	/**
	 * Also non-null, so setMonitored must be called with a non-null value before the row is saved.
	 */
	@Basic
	@Column(name = "IsMonitored", nullable = false)
	private Boolean isMonitored;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Returns the source vid because the entity has no separate name column.
	 */
	@Override
	public String getName() {
		return sourceVid;
	}

	public MonitoringReportContainer setId(Long id) {
		this.id = id;
		return this;
	}

	public Long getReportId() {
		return reportId;
	}

	public MonitoringReportContainer setReportId(Long reportId) {
		this.reportId = reportId;
		return this;
	}

	@Override
	public String getSourceVid() {
		return sourceVid;
	}

	public MonitoringReportContainer setSourceVid(String sourceVid) {
		this.sourceVid = sourceVid;
		return this;
	}

	public Integer getPosition() {
		return position;
	}

	public MonitoringReportContainer setPosition(Integer position) {
		this.position = position;
		return this;
	}

	public Boolean getMonitored() {
		return isMonitored;
	}

	public MonitoringReportContainer setMonitored(Boolean monitored) {
		isMonitored = monitored;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public MonitoringReportContainer setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public VmwareConstants.TYPE getSourceType() {
		return sourceType;
	}

	public MonitoringReportContainer setSourceType(VmwareConstants.TYPE sourceType) {
		this.sourceType = sourceType;
		return this;
	}

	public Long getDiscoveryItemId() {
		return discoveryItemId;
	}

	public MonitoringReportContainer setDiscoveryItemId(Long discoveryItemId) {
		this.discoveryItemId = discoveryItemId;
		return this;
	}
}
