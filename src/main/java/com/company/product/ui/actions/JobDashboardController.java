/*
 * Renders the job dashboard on GET /main after adding security headers and checking that the user
 * may view the tenant. A pending two-factor login returns the parent's pending view; otherwise the
 * replica and recovered VM suffix settings are read as master system and encoded into the view
 * model alongside the licensing snapshot and proxy tid.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.ui.layout.DefaultModelAndView;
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
@RequestMapping("/main")
public class JobDashboardController extends
		AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale,
								 HttpServletResponse response,
								 HttpServletRequest request) {

		addSecurityHeaders(response::addHeader);

		// The denial throws before any licensing or settings lookup happens.
		if (!AuthenticationInfoService.canViewTenant()) {
			throw new AccessDeniedException(Lang.get("common.no.access"));
		}

		LicensingStateDto stateSnapshot = getLicensingStateDto();

		String httpProxyRequestTid = httpProxyClientService.getHttpProxyRequestTid(request);

		// The pending check comes after the snapshot and tid are fetched, because the pending view
		// needs both.
		if (isTwoFaLoginPending()) {
			return getTwoFaLoginPendingView(stateSnapshot, httpProxyRequestTid);
		}

		// The settings are read through runAsMasterSystemNoException rather than in the calling
		// user's context.
		String jobReplicaVmSuffix = (String) new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) settingsService.getValue("system.job.replica.vm.suffix");
			}
		}.runAsMasterSystemNoException();

		String jobRecoveredVmSuffix = (String) new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) settingsService.getValue("system.job.recovered.vm.suffix");
			}
		}.runAsMasterSystemNoException();

		// Both suffixes pass through DefaultModelAndView.encodeObject before they go into the
		// model map.
		return modelAndViewFactory.create("jobDashboardView",
				false,
				CollectionUtils.map("jobReplicaVmSuffix",
						DefaultModelAndView.encodeObject(jobReplicaVmSuffix),
						"jobRecoveredVmSuffix",
						DefaultModelAndView.encodeObject(jobRecoveredVmSuffix)),
				stateSnapshot, httpProxyRequestTid);

	}

}
