package com.company.product.services.authentication.user.model;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The two-factor authentication settings of a user.
 */
@Entity
@Table(name = "TwoFaInfos")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TwoFaInfo {

	public enum TWO_FA_METHOD_TYPE {
		AUTHENTICATOR_APP,
		EMAIL
	}

	public enum TWO_FA_EMAIL_STATUS {
		NOT_VERIFIED,
		VERIFIED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Column(name = "Enabled")
	private Boolean enabled;

	@Column(name = "SecretKey")
	private String secretKey;

	@Enumerated(EnumType.STRING)
	@Column(name = "MethodType")
	private TWO_FA_METHOD_TYPE methodType;

	@Enumerated(EnumType.STRING)
	@Column(name = "EmailStatus")
	private TWO_FA_EMAIL_STATUS emailStatus;

	/**
	 * The unused backup codes, comma separated.
	 */
	@Column(name = "BackupCodes", length = 4096)
	private String backupCodesValue;

	public boolean isEnabled() {
		return Boolean.TRUE.equals(enabled);
	}

	/**
	 * Configured once a secret key has been set up for the authenticator.
	 */
	public boolean isTwoFaConfigured() {
		return secretKey != null && !secretKey.isEmpty();
	}

	public List<String> getBackupCodes() {
		return backupCodesValue == null || backupCodesValue.isEmpty() ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(backupCodesValue.split(",")));
	}

	public TwoFaInfo setBackupCodes(List<String> backupCodes) {
		this.backupCodesValue = backupCodes == null ? null : String.join(",", backupCodes);
		return this;
	}
}
