/*
 * Serves GET /bmrCreateBootableMedia with the same steps as handleGetIndex: security headers,
 * tenant access check, licensing snapshot, then either the two-factor error view or
 * "bmrCreateBootableMediaView". It differs in passing an empty map from CollectionUtils.map() as
 * the extra model instead of null. It also reads the proxy request id before the two-factor check,
 * so both views receive it.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/bmrCreateBootableMedia")
public class BmrCreateBootableMediaController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {
        addSecurityHeaders(response::addHeader);

        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();
        String httpProxyRequestTid = httpProxyClientService.getHttpProxyRequestTid(request);
        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot, httpProxyRequestTid);
        }

        return modelAndViewFactory.create("bmrCreateBootableMediaView", false,
                CollectionUtils.map(), stateSnapshot, httpProxyRequestTid);
    }
}
