/*
 * On every request, asks AuthenticationService whether the current user should be logged out for
 * inactivity and, if so, clears the security context and the remember-me cookie before passing the
 * request on. A failed check is logged as a warning and never stops the chain.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.util.logging.Alerter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.CompositeLogoutHandler;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component("inactiveUserLogoutFilter")
public class InactiveUserLogoutFilter extends GenericFilterBean {
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	@Qualifier("AlerterWebRequest")
	private Alerter alerter;
	
	/**
	 * Handlers run in order: SecurityContextLogoutHandler clears the context, then
	 * RememberMeLogoutHandler removes the cookie.
	 */
	private final LogoutHandler logoutHandler = new CompositeLogoutHandler(
		new SecurityContextLogoutHandler(),
		new RememberMeLogoutHandler()
	);
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// Captured before the check so the handlers receive the authentication the request arrived
		// with.
		Authentication auth = AuthenticationInfoService.getCurrentAuth();
		try {
			if (authenticationService.logoutIfInactive()) {
				logoutHandler.logout((HttpServletRequest)request, (HttpServletResponse)response, auth);
			}
		} catch (AuthenticationServiceException e) {
			alerter.warn(e);
		}
		// Runs after a logout too, so the request goes on with the cleared context.
		chain.doFilter(request, response);
	}
	
}
