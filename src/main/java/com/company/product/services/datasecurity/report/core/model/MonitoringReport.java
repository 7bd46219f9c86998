/*
 * JPA entity for one monitoring report row. It holds the name, description, report type, optional
 * mail address and group, the date-range mode with its from and to dates, and the added and
 * updated times. Setters return the entity so calls can be chained, and the database assigns the
 * id through IDENTITY generation.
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
@Table(name = "vmware_MonitoringReports")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReport implements Identifiable {
	/**
	 * Must equal the groupId field name, because field access maps each property by its field name
	 * and this constant names that property.
	 */
	public static final String FIELD_GROUP_ID = "groupId";
	/**
	 * Null until the row is inserted, because the IDENTITY strategy has the database assign the id
	 * on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Description", nullable = true)
	private String description;

	@Basic
	@Column(name = "Type", nullable = false)
	private REPORT_TYPE type;

	@Basic
	@Column(name = "EmailAddress", nullable = true)
	private String emailAddress;

	/**
	 * The column is non-null but the field is a boxed Boolean, so it must be set before persisting
	 * or the insert fails.
	 */
	@Basic
	@Column(name = "IsSentMail", nullable = false)
	private Boolean isSentMail;

	@Basic
	@Column(name = "GroupId", nullable = true)
	private Long groupId;

	/**
	 * Also stored by ordinal: LAST_30_DAYS is 0, LAST_7_DAYS is 1 and CUSTOM is 2, so new
	 * constants belong at the end.
	 */
	@Basic
	@Column(name = "DateType", nullable = false)
	private REPORT_DATE_TYPE dateType;

	/**
	 * All four DateTime columns go through the same custom Hibernate type named here rather than a
	 * standard temporal mapping.
	 */
	@Column(name = "FromDate")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime fromDate;

	@Column(name = "ToDate")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime toDate;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	public enum REPORT_TYPE {
		INFRASTRUCTURE,
		DATASTORE,
		HOST,
		PROTECTION,
		VM,
		RANSOMWARE_SUMMARY
	}

	public enum REPORT_DATE_TYPE {
		LAST_30_DAYS,
		LAST_7_DAYS,
		CUSTOM
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public MonitoringReport setId(Long id) {
		this.id = id;
		return this;
	}

	public MonitoringReport setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public MonitoringReport setDescription(String description) {
		this.description = description;
		return this;
	}

	public REPORT_TYPE getType() {
		return type;
	}

	public MonitoringReport setType(REPORT_TYPE type) {
		this.type = type;
		return this;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public MonitoringReport setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		return this;
	}

	public Boolean getIsSentMail() {
		return isSentMail;
	}

	public MonitoringReport setIsSentMail(Boolean sentMail) {
		isSentMail = sentMail;
		return this;
	}

	public Long getGroupId() {
		return groupId;
	}

	public MonitoringReport setGroupId(Long groupId) {
		this.groupId = groupId;
		return this;
	}

	public REPORT_DATE_TYPE getDateType() {
		return dateType;
	}

	public MonitoringReport setDateType(REPORT_DATE_TYPE dateType) {
		this.dateType = dateType;
		return this;
	}

	public DateTime getFromDate() {
		return fromDate;
	}

	public MonitoringReport setFromDate(DateTime fromDate) {
		this.fromDate = fromDate;
		return this;
	}

	public DateTime getToDate() {
		return toDate;
	}

	public MonitoringReport setToDate(DateTime toDate) {
		this.toDate = toDate;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public MonitoringReport setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public MonitoringReport setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}
}
