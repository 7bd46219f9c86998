/*
 * JPA entity for a named group of monitoring reports, with added and updated times. Reports join a
 * group only through MonitoringReport's plain groupId column, and no JPA association or cascade
 * ties the two entities.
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
@Table(name = "vmware_MonitoringReportGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportGroup implements Identifiable {
	/**
	 * The database assigns this on insert through IDENTITY generation, so a new group's id is null
	 * until it is saved. This is the value reports store in groupId.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Non-null, so a group must be given a name before it is persisted.
	 */
	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	/**
	 * Like added, this is left null unless a caller sets it, because no lifecycle callback in this
	 * class fills it.
	 */
	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public MonitoringReportGroup setId(Long id) {
		this.id = id;
		return this;
	}

	public MonitoringReportGroup setName(String name) {
		this.name = name;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public MonitoringReportGroup setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public MonitoringReportGroup setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}
}
