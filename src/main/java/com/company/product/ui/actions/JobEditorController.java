/*
 * Renders the job editor on GET /jobEditor after adding security headers and checking that the
 * user may view the tenant. It then short-circuits to the two-factor pending view when needed,
 * checks job permissions for the requested action, and passes the encoded VM suffix settings,
 * licensing snapshot and proxy tid to the view.
 */
package com.company.product.ui.actions;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/jobEditor")
public class JobEditorController extends
		AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(HttpServletRequest request,
								 HttpServletResponse response) {

		addSecurityHeaders(response::addHeader);

		if (!AuthenticationInfoService.canViewTenant()) {
			throw new AccessDeniedException(Lang.get("common.no.access"));
		}

		LicensingStateDto stateSnapshot = getLicensingStateDto();

		String httpProxyRequestTid = httpProxyClientService.getHttpProxyRequestTid(request);

		if (isTwoFaLoginPending()) {
			return getTwoFaLoginPendingView(stateSnapshot, httpProxyRequestTid);
		}

		String actionString = request.getParameter("action");
		// Enum.valueOf throws IllegalArgumentException for an unknown action name and
		// NullPointerException when the action parameter is missing, so such requests fail before
		// any view is built.
		ApiConstants.JOB_EDITOR_ACTION action = ApiConstants.JOB_EDITOR_ACTION.valueOf(actionString);
		// Only EDIT and CREATE are checked against the job type; any other action skips the
		// permission check.
		if (action == ApiConstants.JOB_EDITOR_ACTION.EDIT
				|| action == ApiConstants.JOB_EDITOR_ACTION.CREATE) {
			String jobType = request.getParameter("jobType");

			// CREATE is checked with canCreateJob and EDIT with canEditJob, both using the raw
			// jobType parameter.
			boolean hasPermission = action == ApiConstants.JOB_EDITOR_ACTION.CREATE
					? JobSecurityCheckService.canCreateJob(jobType)
					: JobSecurityCheckService.canEditJob(jobType);
			if (!hasPermission) {
				throw new AccessDeniedException(Lang.get("common.no.access"));
			}
		}

		// As in the dashboard, the suffix settings are read through runAsMasterSystemNoException
		// rather than in the caller's context.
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

		// The model carries both encoded suffixes with the licensing snapshot and proxy tid, the
		// same shape as the dashboard model.
		return modelAndViewFactory.create("jobEditorView",
				false,
				CollectionUtils.map("jobReplicaVmSuffix",
						DefaultModelAndView.encodeObject(jobReplicaVmSuffix),
						"jobRecoveredVmSuffix",
						DefaultModelAndView.encodeObject(jobRecoveredVmSuffix)),
				stateSnapshot, httpProxyRequestTid);

	}

}
