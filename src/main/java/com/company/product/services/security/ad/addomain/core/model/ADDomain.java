package com.company.product.services.security.ad.addomain.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An integrated Active Directory domain: how to reach it, the account that reads it and the
 * groups whose members may log in (comma separated).
 */
@Entity
@Table(name = "ADDomains")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class ADDomain implements Identifiable {

	public enum STATE {
		ENABLED,
		DISABLED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Column(name = "Name")
	private String name;

	@Column(name = "DomainName", nullable = false)
	private String domainName;

	@Column(name = "PreferredDc")
	private String preferredDc;

	@Column(name = "UseLdaps")
	private boolean useLdaps;

	@Column(name = "UserName")
	private String userName;

	@Column(name = "Password")
	private String password;

	@Column(name = "IntegratedGroups", length = 4096)
	private String integratedGroups;

	@Column(name = "RefreshInMinutes")
	private long refreshInMinutes;

	@Enumerated(EnumType.STRING)
	@Column(name = "State", nullable = false)
	private STATE state;

	public boolean isDisabled() {
		return state == STATE.DISABLED;
	}

	@Override
	public String toString() {
		return domainName;
	}
}
