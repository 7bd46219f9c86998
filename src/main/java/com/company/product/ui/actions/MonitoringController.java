/*
 * Serves GET /monitoring. It adds security headers and throws AccessDeniedException, with a
 * localized message, for users who cannot view the tenant. It then renders "monitoringView" with a
 * licensing snapshot and the HTTP proxy request id. The snapshot comes from mspPreLoadService for
 * a remote tenant and from licensingManagement otherwise.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import lombok.NoArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/monitoring")
@NoArgsConstructor
public class MonitoringController extends AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale,
	                             HttpServletResponse response,
	                             HttpServletRequest request) {
		addSecurityHeaders(response::addHeader);

		if (!AuthenticationInfoService.canViewTenant()) {
			throw new AccessDeniedException(Lang.get("common.no.access"));
		}

		// Stays null if the snapshot call throws LicensingManagementException. The exception is
		// only reported to the alerter, and the view is still built, with a null snapshot.
		LicensingStateDto stateSnapshot = null;
		try {
			// Use Local service for self tenant manager only
			stateSnapshot = MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getStateSnapshot() : licensingManagement.getStateSnapshot();
		} catch (LicensingManagementException e) {
			alerter.error(e);
		}

		return modelAndViewFactory.create("monitoringView", false, null, stateSnapshot, httpProxyClientService.getHttpProxyRequestTid(request));
	}
}
