package com.company.product.services.authentication.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.stereotype.Component;

/**
 * Gives a request that nobody has logged in for the anonymous user's authentication, which carries an account info like every
 * authentication of the product, as the filters after it expect (MultitenancyPostAuthFilter).
 */
@Component("anonymousAccountAuthenticationFilter")
public class AnonymousAccountAuthenticationFilter extends AnonymousAuthenticationFilter {

	private static final String KEY = "anonymousAccount";

	private static final List<GrantedAuthority> AUTHORITIES = List.of(new SimpleGrantedAuthority("ROLE_ANONYMOUS"));

	public AnonymousAccountAuthenticationFilter() {
		super(KEY, "anonymousUser", AUTHORITIES);
	}

	@Override
	protected Authentication createAuthentication(HttpServletRequest request) {
		return new AnonymousAccountAuthenticationToken(BasicAccountInfo.create(PlatformConstants.DEFAULT_ANONYMOUS_USER_ID, null), AUTHORITIES);
	}

	/**
	 * The anonymous authentication with the account info of the anonymous user.
	 */
	public static class AnonymousAccountAuthenticationToken extends AnonymousAuthenticationToken implements AccountInfoSupport {

		private AccountInfo accountInfo;

		AnonymousAccountAuthenticationToken(AccountInfo accountInfo, Collection<? extends GrantedAuthority> authorities) {
			super(KEY, "anonymousUser", authorities);
			this.accountInfo = accountInfo;
		}

		@Override
		public AccountInfo getAccountInfo() {
			return accountInfo;
		}

		@Override
		public void setAccountInfo(AccountInfo accountInfo) {
			this.accountInfo = accountInfo;
		}
	}
}
