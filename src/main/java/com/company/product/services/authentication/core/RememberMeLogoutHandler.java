/*
 * Removes the remember-me cookie through RememberMeUtils, wrapping the servlet response for it;
 * the request and authentication are not used.
 */
package com.company.product.services.authentication.core;

import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.services.authentication.core.utils.RememberMeUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class RememberMeLogoutHandler implements LogoutHandler  {
	
	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
		RememberMeUtils.removeCookie(new WrappedHttpResponseImpl(response));
	}
	
}
