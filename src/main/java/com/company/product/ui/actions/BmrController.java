/*
 * Serves GET /bmr. After the same header, tenant access and two-factor steps as handleGetIndex, it
 * builds a RecoveryInfoDto from request parameters and the caller's address. It then encodes the
 * DTO and hands it to "bmrView" under the model key "BMR". The proxy request id is read once and
 * used for whichever view is returned.
 */
package com.company.product.ui.actions;

import com.company.product.api.hypervisors.physical.bmr.dto.RecoveryInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/bmr")
public class BmrController extends AbstractController {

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

        // Fall back to the requester's address when no usable address was passed
        String ipAddress = request.getParameter("ipaddress");
        // The literal texts "null" and "undefined" are matched in any case and treated like a
        // missing value. For example, ipaddress=Undefined falls back to the address taken from the
        // request.
        if (StringUtils.isEmpty(ipAddress) || "null".equalsIgnoreCase(ipAddress) || "undefined".equalsIgnoreCase(ipAddress)) {
            ipAddress = ExtDirectWebUtils.getAddressFromRequest(new WrappedHttpRequestImpl(request));
        }

        // The host is the remote host reported by the container, so it can differ from ipAddress
        // when the parameter was supplied. infos and mpwd are copied as they are and are null when
        // absent.
        RecoveryInfoDto infoDto = new RecoveryInfoDto().
                setHost(request.getRemoteHost())
                .setIpAddress(ipAddress)
                .setInfos(request.getParameter("infos"))
                .setMasterPassword(request.getParameter("mpwd"));

        // The DTO is encoded with DefaultModelAndView before it goes into the single-entry model
        // map.
        return modelAndViewFactory.create("bmrView", false,
                CollectionUtils.map("BMR", DefaultModelAndView.encodeObject(infoDto)), stateSnapshot, httpProxyRequestTid);
    }
}
