/*
 * Base for the UI page controllers. It holds the injected services and the shared steps for
 * serving a page, which subclasses run in this order: add security headers, deny users who cannot
 * view the tenant, take a licensing state snapshot, then return the error view while a two-factor
 * login is pending or the requested view otherwise. handleGetIndex runs that sequence for pages
 * that need nothing more, and other subclasses call the steps themselves. Headers are written
 * through an AddHeaderAware callback, so the same code can use addHeader on a controller's
 * response or setHeader through setDefaultHeaders.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.util.web.AddHeaderAware;
import com.company.product.direct.server.util.web.HttpHeaderUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.httpproxy.core.HttpProxyClientService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.utils.ModelAndViewFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.apache.catalina.filters.ExpiresFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractController {

    @Autowired
    protected ModelAndViewFactory modelAndViewFactory;
    @Autowired
    protected LicensingManagement licensingManagement;
    /**
     * Named bean that reports the exceptions the controllers catch and swallow, such as licensing
     * snapshot failures.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    protected LicensingService licensingService;
    @Autowired
    protected MspPreLoadService mspPreLoadService;
    @Autowired
    protected HttpProxyClientService httpProxyClientService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Headers are added before the access check, so they are already set when the method throws.
     * The snapshot is taken before the two-factor check because both possible views receive it.
     */
    protected ModelAndView handleGetIndex(Locale locale, String targetView, HttpServletResponse response, String httpProxyRequestTid) {
        addSecurityHeaders(response::addHeader);
        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access", new Object[0]));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();
        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot, httpProxyRequestTid);
        }

        return modelAndViewFactory.create(targetView, false, null, stateSnapshot, httpProxyRequestTid);
    }

    /**
     * Returns true only when a user token exists and its two-factor status is PENDING. With no
     * authenticated token it returns false and the page renders normally.
     */
    protected boolean isTwoFaLoginPending() {
        UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
        return token != null && token.getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING;
    }

    /**
     * Returns the "error" view in place of the requested page, with the factory's boolean flag set
     * to true and no extra model.
     */
    protected ModelAndView getTwoFaLoginPendingView(LicensingStateDto stateSnapshot, String httpProxyRequestTid) {
        return modelAndViewFactory.create("error", true, null, stateSnapshot, httpProxyRequestTid);
    }

    /**
     * Remote tenants read the snapshot from the preload service and all other tenants from
     * licensing management. A LicensingManagementException is sent to the alerter and swallowed,
     * so the caller gets null and passes that null on to the view factory.
     */
    protected LicensingStateDto getLicensingStateDto() {
        LicensingStateDto stateSnapshot = null;
        try {
            stateSnapshot = MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getStateSnapshot() : licensingManagement.getStateSnapshot();
        } catch (LicensingManagementException e) {
            alerter.error(e);
        }
        return stateSnapshot;
    }

    /**
     * The content security policy is added first, then HSTS, then the XSS-protection headers, all
     * through the same callback.
     */
    protected static void addSecurityHeaders(AddHeaderAware response) {
        addContentSecurityPolicyHeaderCustom(response);
        HttpHeaderUtils.addStrictTransportSecurityHeader(response);
        HttpHeaderUtils.addXssProtectionHeaders(response);
    }

    /**
     * Uses setHeader, so repeated calls replace the values instead of duplicating them. An object
     * of neither type gets no headers.
     */
    public static void setDefaultHeaders(Object response) {
        if (response instanceof ExpiresFilter.XHttpServletResponse) {
            addSecurityHeaders((name, value) -> ((ExpiresFilter.XHttpServletResponse) response).setHeader(name, value));
        } else if (response instanceof HttpServletResponse) {
            addSecurityHeaders((name, value) -> ((HttpServletResponse) response).setHeader(name, value));
        }
    }

    private static void addContentSecurityPolicyHeaderCustom(AddHeaderAware response) {
        // The nonce is read from the current call context, so it must already be set for this
        // call. It is the only way inline scripts are admitted under script-src.
        String nonce = CallContext.getNonce();
        // The host from the product version is concatenated unchanged into the img, connect and
        // frame sources.
        String zendeskHost = VersionService.getProductVersion().getZendeskHost();

        // Directives are joined with semicolons into one header value. frame-ancestors 'self'
        // limits embedding to the same origin.
        String csp = "default-src 'self';" +
                "script-src 'self' 'unsafe-eval' 'nonce-" + nonce
                + "' https://www.vendor.example cdn.zopim.com v2.zopim.com static.zdassets.com ekr.zdassets.com;" +
                "style-src 'self' 'unsafe-inline' https://www.vendor.example fonts.googleapis.com;" +
                "img-src 'self' data: blob: https://www.vendor.example static.zdassets.com v2.zopim.com tiles.openfreemap.org " + zendeskHost + ";" +
                "connect-src 'self' https://www.vendor.example static.zdassets.com ekr.zdassets.com v2.zopim.com wss://widget-mediator.zopim.com tiles.openfreemap.org nominatim.openstreetmap.org " +
                zendeskHost + ";" +
                "worker-src 'self';" +
                "frame-src 'self' " + zendeskHost +";" +
                "media-src 'self' static.zdassets.com;" +
                "font-src 'self' fonts.gstatic.com static.zdassets.com;" +
                "frame-ancestors 'self';" +
                "object-src 'none'; base-uri 'none';";
        response.addHeader("Content-Security-Policy", csp);
    }

}
