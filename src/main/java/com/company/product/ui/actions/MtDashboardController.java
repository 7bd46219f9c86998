/*
 * Serves GET /mt, the multitenancy dashboard. It throws IllegalArgumentException with a localized
 * message when multitenancy mode is off. It returns the 2FA-pending view while a second login
 * factor is outstanding, and otherwise may send a CRM bundle for the logged-in user before
 * rendering. The licensing setting ALLOW_NEW_MSP_CONSOLE chooses between "mtNewDashboardView" and
 * "mtDashboardView", and both get the same snapshot and proxy request id.
 */
package com.company.product.ui.actions;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.RegistrationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/mt")
public class MtDashboardController extends AbstractController {

	@Autowired
	private RegistrationService registrationService;

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale,
	                             HttpServletResponse response,
	                             HttpServletRequest request) {
		addSecurityHeaders(response::addHeader);

		if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
			throw new IllegalArgumentException(Lang.get("common.no.mt"));
		}

		// Both values are fetched before the 2FA branch because the pending view and the
		// dashboards all need them.
		LicensingStateDto stateSnapshot = getLicensingStateDto();
		String httpProxyRequestTid = httpProxyClientService.getHttpProxyRequestTid(request);

		if (isTwoFaLoginPending()) {
			return getTwoFaLoginPendingView(stateSnapshot, httpProxyRequestTid);
		}

		// The bundle is sent with false as the second argument, where the overview page passes
		// true. Any exception is only reported to the alerter, so a failed send does not stop the
		// dashboard from rendering.
		try {
			final User user = authenticationService.getLoggedUser();
			if (user != null) {
				if (registrationService.isReadyToSendCrmBundle(user, false)) {
					registrationService.createAndSendCrmBundle(user, false);
				}
			}
		} catch (Exception e) {
			alerter.error(e);
		}

		// The new console view is chosen only when licensingService.canDo grants
		// ALLOW_NEW_MSP_CONSOLE; every other outcome falls through to the classic dashboard.
		if (licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, false)) {
			return modelAndViewFactory.create("mtNewDashboardView", false, null, stateSnapshot, httpProxyRequestTid);
		}

		return modelAndViewFactory.create("mtDashboardView", false, null, stateSnapshot, httpProxyRequestTid);
	}

}
