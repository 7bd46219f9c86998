/*
 * Reads the authentication held in the thread-bound Spring SecurityContext and turns it into user
 * ids, tenant identifiers, permission checks and a UserInfo view of the logged-in user. The static
 * helpers mostly go through getCurrentAuth, so they answer for whatever authentication is set on
 * the calling thread and return null or false when none is set. The instance methods load stored
 * User, Role and Tenant data through UserService and GenericResolver, wrapped in RunAsClosure or
 * the RunAsMasterTenant annotation so they run in a master context. getUserSessionId reads the web
 * session and falls back to the standalone socket session for the system principal.
 */
package com.company.product.services.authentication.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Service
public class AuthenticationInfoService {
	
	@Autowired
	private UserService userService;
	
	@Autowired
	GenericResolver gr;
	
	/**
	 * Returns null with no authentication and the anonymous user id for Spring's "anonymousUser"
	 * principal. Any other authentication must implement AccountInfoSupport, or the cast fails.
	 */
	public static Long getCurrentUserId() {
		Authentication auth = getCurrentAuth();
		if (auth == null) {
			return null;
		}
		if ("anonymousUser".equals(auth.getPrincipal())) {
			return PlatformConstants.DEFAULT_ANONYMOUS_USER_ID;
		}
		return ((AccountInfoSupport)auth).getAccountInfo().getUserId();
	}
	
	/**
	 * Starts from the token-derived UserInfo, then adds email, chat bubble, two-factor and user
	 * type from the stored User. Null info and system or anonymous ids return without that lookup.
	 */
	public UserInfo getLoggedUserInfoCurrent() {	
		final UserInfo userInfo = getLoggedUserInfo();
		if (userInfo == null || isVirtualUser(userInfo.getId())) {
			return userInfo;
		}
		new RunAsClosure() {
			@Override public <T> T execute() throws Exception {
				User user = userService.getById(userInfo.getId());
				userInfo.setEmail(user.getEmail());
				userInfo.setAlternativeEmail(user.getAlternativeEmail());
				userInfo.setShowChatBubble(userService.showChatBubble(user));
				TwoFaInfo twoFaInfo = user.getTwoFaInfo();
				userInfo.setTwoFaEnabled(twoFaInfo.getEnabled());
				userInfo.setTwoFaConfigured(twoFaInfo.isTwoFaConfigured());
				userInfo.setEmailStatus(twoFaInfo.getEmailStatus());
				userInfo.setMethodType(twoFaInfo.getMethodType());
				userInfo.setUserType(user.getType());
				return null;
			}
		}.runAsMasterSystemNoException();
		return userInfo;
	}
	
	/**
	 * Copies each granted authority string into an array sized to the authority count, in
	 * getAuthorities iteration order. Email and time since first login are filled only for a
	 * UserAuthenticationToken, otherwise null.
	 */
	private UserInfo getLoggedUserInfo() {
		Authentication auth = getCurrentAuth();
		if (auth == null) {
			return null;
		}
		AccountInfo accountInfo = ((AccountInfoSupport)auth).getAccountInfo();
		boolean isAdmin = false;
		boolean isMasterAdmin = false;
		String[] permissions = new String[auth.getAuthorities().size()];
		int counter = 0;
		for (GrantedAuthority sga : auth.getAuthorities()) {
			permissions[counter++] = sga.getAuthority();
		}
		return new UserInfo(
			accountInfo.getUserId(),
			auth.getPrincipal().toString(),
			isMasterAdmin,
			isAdmin,
			permissions,
			accountInfo.getTenantIdentifier(),
			auth instanceof UserAuthenticationToken ? ((UserAuthenticationToken)auth).getUserEmail() : null,
			auth instanceof UserAuthenticationToken ? RenderingUtils.msRelative(((UserAuthenticationToken)auth).getFirstLogin(), DatetimeUtils.getCurrentDatetime()) : null
		);
	}
	
	public static Authentication getCurrentAuth() {
		return getContext().getAuthentication();
	}

	public static UserAuthenticationToken getUserAuthentication() {
		Authentication authentication = getContext().getAuthentication();
		return authentication instanceof UserAuthenticationToken ? (UserAuthenticationToken) authentication : null;
	}

	public static void setCurrentAuth(Authentication auth) {
		getContext().setAuthentication(auth);
	}
	
	public static SecurityContext getContext() {
		return SecurityContextHolder.getContext();
	}
	
	/**
	 * True only when some authority is exactly "PERMISSION_MASTER_TENANT"; the match is
	 * case-sensitive, and no authentication gives false.
	 */
	public static boolean isCurrentUserMasterTenant() {
		Authentication auth = getCurrentAuth();
		if (auth == null) {
			return false;
		}
		for (GrantedAuthority sga : auth.getAuthorities()) {
			if ("PERMISSION_MASTER_TENANT".equals(sga.getAuthority())) {
				return true;
			}
		}
		return false;
	}
	 
	public static boolean hasPermission(String permission) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (!(auth instanceof UserAuthenticationToken)) {
			return false;
		}
		return ((UserAuthenticationToken)auth).hasPermission(permission);
	}
	
	public static boolean isSystemUser(Long userId) {
		return PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(userId);
	}

	public static boolean isAnonymousUser(Long userId) {
		return PlatformConstants.DEFAULT_ANONYMOUS_USER_ID.equals(userId);
	}
	
	public static boolean isVirtualUser(Long userId) {
		return isSystemUser(userId) || isAnonymousUser(userId);
	}

	/**
	 * Every failure from the lookup, errors included, is rethrown as
	 * AuthenticationServiceException.
	 */
	@RunAsMasterTenant
	public User getUserById(Long id) throws AuthenticationServiceException {
		try {
			return userService.getById(id);
		}
		catch(Throwable t) {
			throw new AuthenticationServiceException(t);
		}
	}
	
	
	@RunAsMasterTenant
	public User getMasterAdminUser() throws AuthenticationServiceException {
		try {
			// Gives the first ADMIN user of tenant "0", so with several admins the result follows
			// the service's list order; a null or empty list gives null.
			List<User> users = userService.getByTenantAndType("0", User.TYPE.ADMIN);
			return users != null && !users.isEmpty() ? users.get(0) : null;
		}
		catch(Throwable t) {
			throw new AuthenticationServiceException(t);
		}
	}
	
	/**
	 * Returns null when the user has no role, otherwise the role reattached through
	 * GenericResolver inside readAndReturn, all run as master system.
	 */
	public Role getRole(final User targetUser) {
		return new RunAsClosure() {
			@Override public <T> T execute() throws Exception {
				if (targetUser.getRole() != null)
					return gr.readAndReturn(new ExecuteAndReturnClosure() {
						@Override public <T> T execute() throws Exception {
							return (T)gr.reattach(targetUser.getRole());
						}
					});
				else
					return null;
			}
		}.runAsMasterSystemNoException();
	}
	
	/**
	 * Follows getRole's pattern but returns the reattached tenant's uuid, and the literal "0" when
	 * the user has no tenant, the tenant id getMasterAdminUser searches.
	 */
	public String getTenantUuid(final User targetUser) {
		return new RunAsClosure() {
			@Override public <T> T execute() throws Exception {
				if (targetUser.getTenant() != null)
					return gr.readAndReturn(new ExecuteAndReturnClosure() {
						@Override public <T> T execute() throws Exception {
							Tenant tenant = gr.reattach(targetUser.getTenant());
							return (T)tenant.getUuid();
						}
					});
				else
					return (T)"0";
			}
		}.runAsMasterSystemNoException();
	}

	/**
	 * False only when multitenancy is on, the current context is not the master tenant, and a user
	 * token holds PERMISSION_MASTER_TENANT without PERMISSION_VIEW_TENANTS. Every other case,
	 * including no authentication, gives true.
	 */
	public static boolean canViewTenant() {
		if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()) {
			Authentication auth = getCurrentAuth();
			if (auth instanceof UserAuthenticationToken) {
				UserAuthenticationToken userAuth = (UserAuthenticationToken)auth;
				if (isCurrentUserMasterTenant() && !(userAuth.hasPermission("PERMISSION_VIEW_TENANTS"))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Denies without a user token; otherwise denies only a master-tenant user in the master tenant
	 * context, under multitenancy, who lacks both permissions, so holding either one is enough.
	 */
	public static boolean canAccessConfigurationPageForMasterTenant() {
		UserAuthenticationToken userAuth = getUserAuthentication();
		if (userAuth == null) {
			return false;
		} else if (
				MultitenancyInfoService.isMultitenancyModeEnabled() && 
				isCurrentUserMasterTenant() && 
				MultitenancyInfoService.isMasterTenant() && 
				!(userAuth.hasPermission("PERMISSION_ACCESS_CONFIGURATION_GENERAL") || userAuth.hasPermission("PERMISSION_VIEW_LICENSE"))
		) {
			return false;
		} else {
			return true;
		}
	}

	public static String getCurrentTenantUuidOfUser() {
		Authentication auth = getCurrentAuth();
		return auth instanceof UserAuthenticationToken ? ((UserAuthenticationToken)auth).getAccountInfo().getTenantIdentifier() : null;
	}	
	
    /**
     * currentRequestAttributes throws IllegalStateException when no request is bound to the
     * thread, which sends callers outside a web request into the catch.
     */
    public static String getUserSessionId() {
    	try {
			RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
			return requestAttributes.getSessionId();
		} catch (IllegalStateException e) {
			// Outside a web request the system user falls back to the standalone socket session
			UserAuthenticationToken userAuthentication = getUserAuthentication();
			// Any other principal, or no user token, gets the original exception rethrown.
			if (userAuthentication != null && userAuthentication.getPrincipal().equals("SYSTEM")) {
				return StandaloneSocketConnectionService.getUserSessionId();
			} else {
				throw e;
			}
		}

    }
}
