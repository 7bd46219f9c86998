/*
 * Serves GET /login and builds the data for the login page. A user who is already authenticated
 * and not anonymous is redirected to the root. Anyone else gets security headers and a "loginView"
 * model. The model combines three things: throttle state for password and 2FA login plus the
 * default-credentials check from collectLoginAttemptState, optional bare-metal-recovery parameters
 * from getBmrModeInfoDto, and the EULA flag from isForceUserToAgree. Registration, EC2 and
 * license-type flags are added to these. Services such as authenticationService, licensingService,
 * settingsService, alerter and modelAndViewFactory are not declared here and come through
 * AbstractController.
 */
package com.company.product.ui.actions;

import com.company.product.api.hypervisors.physical.bmr.dto.BmrModeInfoDto;
import com.company.product.api.services.authentication.dto.CanTryResponseDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.registration.core.RegistrationService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.ui.SessionBindingListener;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/login")
public class LoginController extends AbstractController {

	@Autowired
	private RegistrationService registrationService;

	@Autowired
	private ConfigurationInfoService configurationInfoService;

	@Autowired
	private SessionBindingListener sessionBindingListener;

	/**
	 * Built once and shared by all requests; it is used only to turn the CanTryResponseDto into
	 * the JSON string stored under "canLogin".
	 */
	private static final Gson gson = SerializationUtils.createGsonSerializer().create();

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale,
			HttpServletResponse response,
			HttpServletRequest request) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth != null) {
			// Spring Security reports an anonymous token as authenticated, so the instanceof test
			// keeps visitors who have not logged in on this page instead of redirecting them.
			if (auth.isAuthenticated() && !(auth instanceof AnonymousAuthenticationToken)) {
				return new ModelAndView("redirect:/");
			}
		}

		// Headers are added only on the path that renders the page; the redirect above returns
		// without them.
		addSecurityHeaders(response::addHeader);

		Pair<CanTryResponseDto, CanUseDefaultCredentialsResponse> loginAttemptState = collectLoginAttemptState(request, response);
		BmrModeInfoDto bmrModeInfoDto = getBmrModeInfoDto(request);

		boolean registerAccountCompleted = registrationService.isRegisterAccountCompleted();
		boolean validateAwsEc2Instance = configurationInfoService.getLocalEc2InstanceId() != null;
		boolean forceUserToAgree = isForceUserToAgree();

		// "credentialsConfigured" is the inverse of the default-credentials check: when
		// canUseDefaultCredentials reports possible, the page gets false. "mode" is "BMR" only
		// when getBmrModeInfoDto returned an object, and "defaultLogin" is always null.
		final var data = CollectionUtils.map("credentialsConfigured", !loginAttemptState.getTwo().isPossible(),
				"defaultLogin", null,
				"eulaMustAgree", forceUserToAgree,
				"mustRegisterProduct", !registerAccountCompleted,
				"validateAwsEc2Instance", validateAwsEc2Instance,
				"canLogin", gson.toJson((Object) loginAttemptState.getOne()),
				"mode", bmrModeInfoDto == null ? null : "BMR",
				"bmrModeInfo", DefaultModelAndView.encodeObject(bmrModeInfoDto),
				"loginMustToAgreeEula", licensingService.getLicenseType().isBaaS());
		return modelAndViewFactory.create("loginView", true, data, null, httpProxyClientService.getHttpProxyRequestTid(request));
	}

	/**
	 * Returns null unless the "mode" parameter equals "BMR" in any letter case. In that case it
	 * copies "mpwd" and "infos" exactly as sent and resolves an IP address.
	 */
	private static BmrModeInfoDto getBmrModeInfoDto(HttpServletRequest request) {
		BmrModeInfoDto bmrModeInfoDto = null;

		String mode = request.getParameter("mode");
		if ("BMR".equalsIgnoreCase(mode)) {
			String ipaddress = request.getParameter("ipaddress");

			// An absent or empty ipaddress, or the text "null" or "undefined" in any case, is
			// replaced by the client address derived from the request. For example,
			// mode=BMR&ipaddress=undefined yields the caller's own address.
			if (ipaddress == null || ipaddress.isEmpty() || "null".equalsIgnoreCase(ipaddress) || "undefined".equalsIgnoreCase(ipaddress)) {
				ipaddress = ExtDirectWebUtils.getAddressFromRequest(new WrappedHttpRequestImpl(request));
			}

			bmrModeInfoDto = new BmrModeInfoDto().setMpwd(request.getParameter("mpwd"))
					.setInfos(request.getParameter("infos"))
					.setIpaddress(ipaddress);
		}

		return bmrModeInfoDto;
	}

	/**
	 * Both throttle checks use the same call identifier, built from the request, the response and
	 * the client address. If either call in the try throws AuthenticationServiceException, login
	 * is reported as not possible from a CanTryResponse built with false and two zeros. Default
	 * credentials then come from a freshly constructed response, and the error goes to the
	 * alerter, so the page still renders.
	 */
	private Pair<CanTryResponseDto, CanUseDefaultCredentialsResponse> collectLoginAttemptState(HttpServletRequest request, HttpServletResponse response) {
		final String address = ExtDirectWebUtils.getAddressFromRequest(new WrappedHttpRequestImpl(request));

		CanUseDefaultCredentialsResponse defaultCredentialsResponse;
		CanTryResponse canTryResponse;

		CallMetadata cm = new CallMetadata(request, response, address);
		try {
			defaultCredentialsResponse = authenticationService.canUseDefaultCredentials();
			canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN, cm.getCallIdentifier());
		} catch (AuthenticationServiceException e) {
			canTryResponse = new CanTryResponse(false, 0, 0);
			defaultCredentialsResponse = new CanUseDefaultCredentialsResponse();

			alerter.error(e);
		}

		CanTryResponseDto canTryResponseDto = new CanTryResponseDto()
				.setLogin(sessionBindingListener.isLoggedIn())
				.setPossible(canTryResponse.isPossible())
				.setFailedAttempts(canTryResponse.getFailedAttempts())
				.setWaitTimeLeft(canTryResponse.getSecondsLeft());

		// Unlike the two calls above, this 2FA check is outside the try, so anything it throws
		// propagates out of getIndex.
		CanTryResponse canTryResponse2fa = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, cm.getCallIdentifier());
		canTryResponseDto.setPossible2fa(canTryResponse2fa.isPossible())
				.setFailedAttempts2fa(canTryResponse2fa.getFailedAttempts())
				.setWaitTimeLeft2fa(canTryResponse2fa.getSecondsLeft());

		return new ImmutablePair<>(canTryResponseDto, defaultCredentialsResponse);
	}

	/**
	 * True only when "system.licensing.eula.must.agree" is true and "system.licensing.eula.agreed"
	 * is false. Both settings default to false, so a missing must-agree setting never forces
	 * agreement.
	 */
	private boolean isForceUserToAgree() {
		boolean forceUserToAgree = false;
		boolean mustAgree = settingsService.getBooleanValue("system.licensing.eula.must.agree", false);
		if (mustAgree) {
			boolean agreed = settingsService.getBooleanValue("system.licensing.eula.agreed", false);
			if (!agreed) {
				forceUserToAgree = true;
			}
		}
		return forceUserToAgree;
	}

}
