/*
 * Serves GET /overview by delegating to the inherited handleGetIndex with "overviewView". First,
 * it sends a CRM bundle for the logged-in user, but only when the instance is not a remote tenant
 * and registrationService reports the bundle ready.
 */
package com.company.product.ui.actions;

import com.company.product.services.authentication.user.model.User;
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
@RequestMapping("/overview")
public class OverviewController extends AbstractController {

	@Autowired
	private RegistrationService registrationService;

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale,
	                             HttpServletResponse response,
	                             HttpServletRequest request) {
		// Any exception from the bundle step is reported to the alerter and swallowed, so the
		// overview still renders. A null user simply skips the step.
		try {
			final User user = authenticationService.getLoggedUser();
			if (user != null) {
				if (!MultitenancyInfoService.isRemoteTenant()) {
					if (registrationService.isReadyToSendCrmBundle(user, true)) {
						registrationService.createAndSendCrmBundle(user, true);
					}
				}
			}
		} catch (Exception e) {
			alerter.error(e);
		}

		// Security headers and the rest of the page setup are left to handleGetIndex; this method
		// adds none itself.
		return handleGetIndex(locale, "overviewView", response, httpProxyClientService.getHttpProxyRequestTid(request));
	}

}
