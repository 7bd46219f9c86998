/*
 * Serves GET /configuration, which requires both tenant view rights and configuration-page access
 * for the master tenant, then follows the usual snapshot and two-factor steps. As a side effect of
 * opening the page, a non-remote tenant whose logged-in user passes the readiness check sends a
 * CRM bundle and a product usage bundle, then schedules the next CRM send. Failures in that side
 * path are reported and do not stop the view from rendering.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.registration.core.RegistrationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/configuration")
public class ConfigurationController extends AbstractController {

    @Autowired
    private RegistrationService registrationService;
    @Autowired
    private ProductUsageService productUsageService;

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {
        addSecurityHeaders(response::addHeader);

        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }
        // Both checks throw the same message, so the response does not show which check failed.
        if (!AuthenticationInfoService.canAccessConfigurationPageForMasterTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();
        String httpProxyRequestTid = httpProxyClientService.getHttpProxyRequestTid(request);
        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot, httpProxyRequestTid);
        }

        try {
            User user = authenticationService.getLoggedUser();
            // This is skipped when no user is logged in or the tenant is remote. The order is
            // fixed: check readiness, create and send the CRM bundle, send the usage bundle, then
            // schedule the next send in 24 hours.
            if (user != null && !MultitenancyInfoService.isRemoteTenant() && registrationService.isReadyToSendCrmBundle(user, false)) {
                registrationService.createAndSendCrmBundle(user, false);
                productUsageService.sendProductUsageBundle(false);
                registrationService.scheduleSendCrmBundleIn24h(user);
            }
        } catch (Exception e) {
            alerter.error(e);
        }

        return modelAndViewFactory.create("configurationView", false, null, stateSnapshot, httpProxyRequestTid);
    }

}
