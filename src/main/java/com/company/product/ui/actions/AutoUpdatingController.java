/*
 * Serves GET /autoUpdating with a shorter flow than the other pages. It adds security headers and
 * takes a licensing snapshot, but does no tenant access check and no two-factor check. The view is
 * created with the factory's boolean flag set to true, the same value the two-factor error view
 * uses.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/autoUpdating")
public class AutoUpdatingController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {
        addSecurityHeaders(response::addHeader);
        LicensingStateDto stateSnapshot = getLicensingStateDto();
        return modelAndViewFactory.create("autoUpdatingView", true, null, stateSnapshot, httpProxyClientService.getHttpProxyRequestTid(request));
    }

}
