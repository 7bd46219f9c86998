package com.company.product.services.security.role.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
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

import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A named set of permissions that users and AD groups are given. Built-in roles have fixed ids.
 */
@Entity
@Table(name = "Roles")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Role implements Identifiable {

	public static final Long VIEW_ONLY_ROLE = 3L;
	public static final Long BACKUP_OPERATOR_ROLE = 4L;
	public static final Long RECOVERY_OPERATOR_ROLE = 5L;
	public static final Long SELF_SERVICE_ADMIN_ROLE_ID = 6L;
	public static final Long SELF_SERVICE_USER_ROLE_ID = 7L;

	/**
	 * Which tenants a role applies to.
	 */
	public enum TENANT_TYPE {
		MASTER,
		NORMAL,
		ALL
	}

	/**
	 * Special kinds of role; an ordinary role has no type.
	 */
	public enum TYPE {
		REMOTE_TENANT
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Column(name = "Name", nullable = false)
	private String name;

	@Column(name = "Description")
	private String description;

	@Enumerated(EnumType.STRING)
	@Column(name = "TenantType", nullable = false)
	private TENANT_TYPE tenantType;

	@Enumerated(EnumType.STRING)
	@Column(name = "Type")
	private TYPE type;

	@Column(name = "Builtin")
	private Boolean isBuiltin;

	@Column(name = "Administrator")
	private Boolean administrator;

	@Column(name = "IsActiveDirectConnect")
	private Boolean isActiveDirectConnect;

	@Column(name = "DisabledByUnsupportedLicense")
	private Boolean isDisabledByUnsupportedLicense;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TenantId")
	private Tenant tenant;

	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SUBSELECT)
	@CollectionTable(name = "RolePermissions", joinColumns = @JoinColumn(name = "RoleId"))
	@Column(name = "Permission")
	private Set<String> permissions = new HashSet<String>();

	public Boolean getBuiltin() {
		return isBuiltin;
	}

	public Role setBuiltin(Boolean builtin) {
		this.isBuiltin = builtin;
		return this;
	}

	public Boolean getDisabledByUnsupportedLicense() {
		return isDisabledByUnsupportedLicense;
	}

	public Role setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
		this.isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
		return this;
	}

	public Boolean getActiveDirectConnect() {
		return isActiveDirectConnect;
	}

	public boolean isActiveDirectConnect() {
		return Boolean.TRUE.equals(isActiveDirectConnect);
	}
}
