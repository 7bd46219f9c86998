/*
 * Runs after authentication on each request and decides whether it may go on down the chain. A
 * request without a tenant defaults to tenant "0", and so does a stored account that has no
 * tenant. API entry points reached across tenants get an audit entry and an empty 403.
 * Anonymous-allowed paths, master sessions and sessions owning the requested tenant pass on,
 * except that in multitenancy mode a non-anonymous request in the master context is refused for
 * the main and job-editor views. Everything else is redirected to the login page while 2FA is
 * pending, or else to the session tenant's entry point.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component("multitenancyPostAuthFilter")
public class MultitenancyPostAuthFilter extends GenericFilterBean {

    @Autowired
    @Qualifier("AlerterWebRequest")
    private Alerter alerter;


    /**
     * Matched exactly against the lower-cased request URI, so entries must be lower case and
     * sub-paths such as "/c/api/x" do not match.
     */
    @SuppressWarnings("unchecked")
    private static final Set<String> allowAnonymousAccess = CollectionUtils.set(
            "/c/router",
            "/c/api",
            "/c" + "/login",
            "/c" + "/logout",
            "/c" + "/openApi".toLowerCase()
    );

    /**
     * Views refused to a logged-in request whose current context is the master tenant, once
     * multitenancy mode is on.
     */
    @SuppressWarnings("unchecked")
    private static final Set<String> prohibitMasterTenantAccess = CollectionUtils.set(
            "/c/main",
            "/c" + "/jobEditor".toLowerCase()
    );

    /**
     * API entry points checked for cross-tenant access. Unlike {@link #allowAnonymousAccess}, this set does not
     * contain {@code /login} and {@code /logout}.
     */
    @SuppressWarnings("unchecked")
    private static final Set<String> apiAccess = CollectionUtils.set(
            "/c/router",
            "/c/api",
            "/c" + "/openApi".toLowerCase()
    );

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        BasicAccountInfo accountInfo = BasicAccountInfo.createEvenIfEmpty();
        Authentication auth = AuthenticationInfoService.getCurrentAuth();
        // The authentication must be non-null and implement AccountInfoSupport; otherwise this
        // line throws before any tenant handling.
        AccountInfo storedAccountInfo = ((AccountInfoSupport)auth).getAccountInfo();

        // "0" is the default tenant; the stored account is only rewritten when it has none, so an
        // existing tenant binding is kept.
        if (accountInfo.getTenantIdentifier() == null) {
            MultitenancyInfoService.setTenantIdentifier("0");
            if (!storedAccountInfo.hasTenant()) {
                ((AccountInfoSupport)auth).setAccountInfo(BasicAccountInfo.create(accountInfo.getUserId(), "0"));
            }
        } else {
            if (VersionService.isProductionMode()) {
            }
        }

        try {
            // Re-read so the values reflect the tenant identifier and account info set just above.
            accountInfo = BasicAccountInfo.createEvenIfEmpty();
            storedAccountInfo = ((AccountInfoSupport) auth).getAccountInfo();

            HttpServletRequest httpRequest = (HttpServletRequest) request;

            if (VersionService.isProductionMode()) {
            }

            // cross-tenant access guard - see CrossTenantAccessGuard.

            String requestUri = httpRequest.getRequestURI().toLowerCase();

            // Checked before the anonymous allow-list, so even "/c/api" and "/c/router" are
            // refused when the session and context tenants differ.
            if (apiAccess.contains(requestUri) && CrossTenantAccessGuard.isCrossTenantAccess()) {
                CrossTenantAccessGuard.auditDenial(alerter, requestUri);
                HttpServletResponse httpResponse = (HttpServletResponse) response;
                // Discards any buffered output so that the 403 carries no body. Returning here
                // skips the chain, but the finally block still runs.
                httpResponse.resetBuffer();
                httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // The first condition checks the path. The second checks the session's own tenant
            // (master), and the third checks that the session owns the requested tenant.
            if (allowAnonymousAccess.contains(httpRequest.getRequestURI().toLowerCase()) ||
                    storedAccountInfo.isMasterTenant() ||
                    storedAccountInfo.belongsToTenant(accountInfo.getTenantIdentifier())) {
                // The master check here is on the current context tenant, not the session, so a
                // master session can still be refused these views.
                if (MultitenancyInfoService.isMultitenancyModeEnabled() &&
                        !storedAccountInfo.isAnonymousUser() &&
                        MultitenancyInfoService.isMasterTenant() &&
                        prohibitMasterTenantAccess.contains(httpRequest.getRequestURI().toLowerCase())
                ) {
                    throw new AccessDeniedException(Lang.get("common.no.access", new Object[0]));
                }

                chain.doFilter(request, response);
            } else {
                // Built from the session's own tenant, so the redirect points back into that
                // tenant rather than the requested one.
                HttpEndpointInfo hei = HttpEndpointInfo.create(storedAccountInfo.getTenantIdentifier());

                if (auth instanceof UserAuthenticationToken &&
                        ((UserAuthenticationToken)auth).getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING
                ) {
                    ((HttpServletResponse)response).sendRedirect(hei.getLoginPoint());
                } else {
                    ((HttpServletResponse)response).sendRedirect(hei.getEntryPoint());
                }
            }
        } finally {
            // Runs on every exit, including the 403 return, redirects and thrown exceptions, so no
            // tenant identifier set for this request outlives it.
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
        }
    }
}
