/*
 * JPA entity for one access control entry, mapped to the IpAccessControl table with field access
 * and Hibernate read-write second-level caching. It keeps a database-generated id, an IP address,
 * an IP pattern and a required description. Setters return the entity so the service and facade
 * can chain them, and the name constants give the attribute names used by lookups and filters.
 */
package com.company.product.services.ipac.model;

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

@Entity
@Table(name = "IpAccessControl")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class IpAccessControl implements Identifiable {
	/**
	 * Attribute names used by the duplicate queries and IpAccessControlFilter; each must equal its
	 * field name.
	 */
	public static final String IP_ADDRESS = "ipAddress";
	public static final String IP_PATTERN = "ipPattern";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "IpAddress")
	private String ipAddress;

	@Basic
	@Column(name = "IpPattern")
	private String ipPattern;

	@Basic
	@Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
	private String description;

	public enum CATEGORY {
		ACTIVE_DIRECT_CONNECT
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public String getName() {
		// Always null: entries carry no name for Identifiable.
		return null;
	}

	/**
	 * The id is normally assigned by the database through the IDENTITY strategy.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public IpAccessControl setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		return this;
	}

	public String getIpPattern() {
		return ipPattern;
	}

	public IpAccessControl setIpPattern(String ipPattern) {
		this.ipPattern = ipPattern;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public IpAccessControl setDescription(String description) {
		this.description = description;
		return this;
	}

	@Override
	public String toString() {
		return "IpAccessControl{" +
				"id=" + id +
				", ipAddress='" + ipAddress + '\'' +
				", ipPattern='" + ipPattern + '\'' +
				", description='" + description + '\'' +
				'}';
	}
}
