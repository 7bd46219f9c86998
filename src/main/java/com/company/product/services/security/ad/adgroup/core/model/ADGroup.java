package com.company.product.services.security.ad.adgroup.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.role.core.model.Role;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An Active Directory group whose members may log in with the group's role.
 */
@Entity
@Table(name = "ADGroups")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class ADGroup implements Identifiable {

	public enum STATE {
		ENABLED,
		DISABLED,
		DELETED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Column(name = "Name", nullable = false)
	private String name;

	@Column(name = "DescriptiveName")
	private String descriptiveName;

	@Column(name = "Sid")
	private String sid;

	@Enumerated(EnumType.STRING)
	@Column(name = "State", nullable = false)
	private STATE state;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "RoleId")
	private Role role;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TenantId")
	private Tenant tenant;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "AdDomainId")
	private ADDomain adDomain;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ParentId")
	private ADGroup parent;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * Whether the group is deleted, for the queries that read it as the "isDeleted" property.
	 */
	@Formula("(case when State = 'DELETED' then true else false end)")
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private boolean isDeleted;

	public boolean getDeleted() {
		return state == STATE.DELETED;
	}
}
