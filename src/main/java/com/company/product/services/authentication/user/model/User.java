package com.company.product.services.authentication.user.model;

import com.company.product.PlatformConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A user of the product: a local user, a user imported from Active Directory, or one of the
 * built-in system and proxy users. Deleted users are kept with the DELETED state.
 */
@Entity
@Table(name = "Users")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class User implements Identifiable {

	public static final Long DEFAULT_GUEST_USER_ID = PlatformConstants.DEFAULT_ANONYMOUS_USER_ID;

	private static final int PASSWORD_HASH_ITERATIONS = 600_000;

	public enum TYPE {
		SYSTEM,
		ADMIN,
		NORMAL,
		ACTIVE_DIRECTORY,
		HTTP_PROXY
	}

	public enum STATE {
		ENABLED,
		DISABLED,
		DELETED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Column(name = "Login", nullable = false)
	private String login;

	@Column(name = "FullName")
	private String fullName;

	@Column(name = "Description")
	private String description;

	@Column(name = "Email")
	private String email;

	@Column(name = "AlternativeEmail")
	private String alternativeEmail;

	/**
	 * The PBKDF2 (HMAC-SHA256) hash of the password with the salt, or for a password stored before, the
	 * SHA-256 hash of the salt and the password; null for users that log in through Active Directory.
	 */
	@Column(name = "PasswordHash")
	private String passwordHash;

	@Column(name = "Salt")
	private String salt;

	/**
	 * The plain password of the built-in HTTP proxy user, which the proxy client logs in with.
	 */
	@Column(name = "HttpProxyPassword")
	private String httpProxyPassword;

	@Column(name = "Deleted")
	private Boolean deleted;

	@Column(name = "FirstLogin")
	private Boolean firstLogin;

	@Column(name = "LoggedInCount")
	private Integer loggedInCount;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Enumerated(EnumType.STRING)
	@Column(name = "Type", nullable = false)
	private TYPE type;

	@Enumerated(EnumType.STRING)
	@Column(name = "State", nullable = false)
	private STATE state;

	@Column(name = "IsAdministrator")
	private Boolean isAdministrator = Boolean.FALSE;

	@Column(name = "Sid")
	private String sid;

	@Column(name = "IsInActiveDomain")
	private Boolean isInActiveDomain;

	@Column(name = "DisabledByUnsupportedLicense")
	private Boolean disabledByUnsupportedLicense;

	@Column(name = "ActiveDcAppPassword")
	private String activeDcAppPassword;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "RoleId")
	private Role role;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TenantId")
	private Tenant tenant;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "AdGroupId")
	private ADGroup adGroup;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "AdDomainId")
	private ADDomain adDomain;

	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "TwoFaInfoId", nullable = false)
	private TwoFaInfo twoFaInfo;

	public User() {
	}

	public User(String salt) {
		this.salt = salt;
	}

	/**
	 * The login is the name a user is known by.
	 */
	public String getName() {
		return login;
	}

	public Boolean getAdministrator() {
		return isAdministrator;
	}

	public User setAdministrator(Boolean administrator) {
		this.isAdministrator = administrator;
		return this;
	}

	public boolean isAdministrator() {
		return Boolean.TRUE.equals(isAdministrator);
	}

	public Boolean getInActiveDomain() {
		return isInActiveDomain;
	}

	public boolean isDisabled() {
		return state == STATE.DISABLED;
	}

	public boolean isSystemUser() {
		return type == TYPE.SYSTEM;
	}

	/**
	 * An administrator account: the built-in admin or a user with the administrator flag.
	 */
	public boolean isAdminUser() {
		return type == TYPE.ADMIN || isAdministrator();
	}

	/**
	 * A user that logs in to the product itself, rather than the system or HTTP proxy users.
	 */
	public boolean isInnerUser() {
		return type != TYPE.SYSTEM && type != TYPE.HTTP_PROXY;
	}

	/**
	 * Stores the hash of the new password with the user's salt.
	 */
	public User updatePassword(String password) {
		this.passwordHash = hash(password);
		return this;
	}

	public boolean isCorrectPassword(String password) {
		return password != null && passwordHash != null && (passwordHash.equals(hash(password))
				|| passwordHash.equals(DigestUtils.sha256Hex((salt != null ? salt : "") + password)));
	}

	private String hash(String password) {
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
		generator.init(password.getBytes(StandardCharsets.UTF_8), (salt != null ? salt : "").getBytes(StandardCharsets.UTF_8),
				PASSWORD_HASH_ITERATIONS);
		return Hex.encodeHexString(((KeyParameter) generator.generateDerivedParameters(256)).getKey());
	}
}
