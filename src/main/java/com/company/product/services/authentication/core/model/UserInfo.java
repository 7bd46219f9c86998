package com.company.product.services.authentication.core.model;

import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;

import lombok.Getter;
import lombok.Setter;

/**
 * What the UI is told about the logged-in user.
 */
@Getter
@Setter
public class UserInfo {

	private final Long id;
	private final String name;
	private final boolean masterAdmin;
	private final boolean admin;
	private final String[] permissions;
	private final String tenantIdentifier;
	private String email;
	private String alternativeEmail;
	/**
	 * Milliseconds since the first login of the session.
	 */
	private final Long firstLogin;
	private boolean showChatBubble;
	private Boolean twoFaEnabled;
	private boolean twoFaConfigured;
	private TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus;
	private TwoFaInfo.TWO_FA_METHOD_TYPE methodType;
	private User.TYPE userType;

	public UserInfo(Long id, String name, boolean masterAdmin, boolean admin, String[] permissions, String tenantIdentifier,
			String email, Long firstLogin) {
		this.id = id;
		this.name = name;
		this.masterAdmin = masterAdmin;
		this.admin = admin;
		this.permissions = permissions;
		this.tenantIdentifier = tenantIdentifier;
		this.email = email;
		this.firstLogin = firstLogin;
	}

	public boolean isTwoFaEnabled() {
		return Boolean.TRUE.equals(twoFaEnabled);
	}
}
