/*
 * After a successful login with a UserAuthenticationToken, redirects to an endpoint built from the
 * user's tenant identifier. With mode "bmr" it goes to the BMR point and forwards three request
 * parameters; otherwise it goes to the tenant's entry point. Other authentication types get no
 * redirect.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.ibm.icu.text.MessageFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationSuccessHandler implements AuthenticationSuccessHandler {
	
	@Override
	public void onAuthenticationSuccess(
		HttpServletRequest request,
		HttpServletResponse response,
		Authentication authentication
	) throws IOException {
		if (authentication instanceof UserAuthenticationToken) {
			UserAuthenticationToken token = (UserAuthenticationToken)authentication;
			String tid = token.getAccountInfo().getTenantIdentifier();
			HttpEndpointInfo hei = HttpEndpointInfo.create(tid);
			if (request.getParameter("mode") != null && request.getParameter("mode").equals("bmr")){
				response.sendRedirect(hei.getBmrPoint() + MessageFormat.format("?mode=bmr&mpwd={0}&infos={1}&ipaddress={2}",
					encodeQueryParam(request.getParameter("mpwd")),
					encodeQueryParam(request.getParameter("infos")),
					encodeQueryParam(request.getParameter("ipaddress"))
				));
			} else {
				response.sendRedirect(hei.getEntryPoint());
			}
		}
	}
	
	/**
	 * Encodes as UTF-8 so a value keeps its own parameter, e.g. "a b&c" becomes "a+b%26c"; a
	 * missing parameter becomes an empty value rather than "null".
	 */
	private static String encodeQueryParam(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
	
}
