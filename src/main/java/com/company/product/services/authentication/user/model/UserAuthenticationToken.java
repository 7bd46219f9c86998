package com.company.product.services.authentication.user.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;

import java.util.Collection;

import org.joda.time.DateTime;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * The authentication of a logged-in user (or of the system user while work runs as it): the
 * account info, the permissions as authorities, and the state of the two-factor login.
 */
public class UserAuthenticationToken extends AbstractAuthenticationToken implements AccountInfoSupport {

	private static final long serialVersionUID = 1L;

	public enum TWO_FA_LOGIN_STATUS {
		NOT_REQUIRED,
		PENDING,
		PASSED
	}

	private final Object principal;
	private AccountInfo accountInfo;
	private final String userEmail;
	private final DateTime firstLogin;
	private TWO_FA_LOGIN_STATUS twoFaLoginStatus;

	public UserAuthenticationToken(Object principal, AccountInfo accountInfo, String userEmail, DateTime firstLogin,
			Collection<? extends GrantedAuthority> authorities, TWO_FA_LOGIN_STATUS twoFaLoginStatus) {
		super(authorities);
		this.principal = principal;
		this.accountInfo = accountInfo;
		this.userEmail = userEmail;
		this.firstLogin = firstLogin;
		this.twoFaLoginStatus = twoFaLoginStatus;
		setAuthenticated(true);
	}

	@Override
	public Object getCredentials() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		return principal;
	}

	@Override
	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	@Override
	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public Long getUserId() {
		return accountInfo.getUserId();
	}

	public String getTenantIdentifier() {
		return accountInfo.getTenantIdentifier();
	}

	public String getUserEmail() {
		return userEmail;
	}

	public DateTime getFirstLogin() {
		return firstLogin;
	}

	public TWO_FA_LOGIN_STATUS getTwoFaLoginStatus() {
		return twoFaLoginStatus;
	}

	public void setTwoFaLoginStatus(TWO_FA_LOGIN_STATUS twoFaLoginStatus) {
		this.twoFaLoginStatus = twoFaLoginStatus;
	}

	public boolean hasPermission(String permission) {
		for (GrantedAuthority authority : getAuthorities()) {
			if (authority.getAuthority().equals(permission)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAnyPermission(String... permissions) {
		for (String permission : permissions) {
			if (hasPermission(permission)) {
				return true;
			}
		}
		return false;
	}
}
