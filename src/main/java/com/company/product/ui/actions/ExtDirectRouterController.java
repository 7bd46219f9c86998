/*
 * Routes posted Ext Direct requests at /router through the inherited router and adds product rules
 * around it. The first request configures the router from the current tenant's licence, using a
 * volatile flag with a lock. A master-tenant licence event runs the same configuration again.
 * Before dispatch, cross-tenant and master-context checks may deny a call. Remote-tenant calls are
 * either answered here for a few licensing methods or forwarded to the remote tenant. The class
 * also logs slow requests, request and response bodies, and errors, and fires an event for API
 * calls made without a session id.
 */
package com.company.product.ui.actions;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.authentication.AuthenticationManagement;
import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.event.ApiCalledByUserEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.httpproxy.core.HttpProxyServerService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.web.CrossTenantAccessGuard;
import com.company.product.services.util.lock.EditLockLostException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.JDBCException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ExtDirectRouterController
		extends
		AbstractExtDirectRouterController {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	@Autowired
	@Qualifier("AlerterWebRequest")
	private Alerter alerterWebRequest;
	@Autowired
	private LicensingService licensingService;
	@Autowired
	private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
	@Autowired
	private MspPreLoadService mspPreLoadService;
	@Autowired
	private HttpProxyServerService httpProxyServerService;

	/**
	 * Volatile so the unlocked first check in route sees a value set by another thread. It stays
	 * false if configuration throws, so the next request tries again.
	 */
	private volatile boolean configured = false;

	private final Object LOCK = new Object();

	/**
	 * Slow-request threshold, compared with the duration passed to logRequestDuration. For
	 * example, a duration of 6000 warns outside production mode but not in production mode.
	 */
	private static final int MAX_REQUEST_DURATION = VersionService
			.isProductionMode() ? 20000 : 5000;

	private static final int MAX_REQUEST_BUNDLE_DURATION = VersionService
			.isProductionMode() ? 40000 : 10000;

	@RequestMapping(value = "/router", method = RequestMethod.POST)
	public String route(
			@RequestBody(required = false) String body,
			Model model,
			HttpServletResponse response,
			HttpServletRequest request) {

		// lazy one-time router configuration on the first request
		if (!configured) {
			// Double-checked: only one thread configures, and threads that waited on the lock see
			// configured already true and skip.
			synchronized (LOCK) {
				if (!configured) {
					try {
						// Both steps run before the flag is set. If either throws, the whole
						// configuration repeats on a later request, and the error is only logged:
						// this request is still routed.
						configureRouter(MultitenancyInfoService.getTenantIdentifier());
						alerter.addListenersForInstance(this);
						configured = true;
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}
		}
		return route(new WrappedHttpRequestImpl(request),
				new WrappedHttpResponseImpl(response),
				model,
				body);

	}

	protected File createTempFile(String prefix, String suffix) throws IOException {
		// nextLong can be negative, so prefix "up", suffix ".tmp" and n = -42 give "up-42.tmp".
		final long n = ThreadLocalRandom.current().nextLong();
		StringBuilder fullName = new StringBuilder();
		fullName.append(prefix);
		fullName.append(n);
		fullName.append(suffix);
		// Only builds a path relative to the process working directory; nothing is created on disk
		// here.
		return new File("userdata/temp", fullName.toString());
	}

	@Override
	protected String getErrorDescription(Throwable rootCause, Throwable exception) {

		// Exact class comparison, so subclasses of AccessDeniedException fall through to the
		// checks below.
		if (rootCause != null && rootCause.getClass().equals(AccessDeniedException.class)) {
			return Lang.get("common.access.is.denied");
		}

		// indexOfThrowable walks the cause chain and matches the exact class, so a database
		// failure wrapped in other exceptions still gets the database message.
		if (exception != null
				&& (ExceptionUtils.indexOfThrowable(exception, JDBCException.class) >= 0
				|| ExceptionUtils.indexOfThrowable(exception, SQLException.class) >= 0)) {
			return Lang.get("common.error.database.exception");
		}

		return super.getErrorDescription(rootCause, exception);

	}

	protected void logRequestDuration(long duration, ExtDirectApiRequest request) {
		if (duration >= MAX_REQUEST_DURATION) {
			alerterWebRequest.warn(
					Lang.get("services.extjs.router.long.request",
							duration,
							request.getAction() + "." + request.getMethod(),
							request.getTid()));
		}
	}

	/**
	 * requestsDuration is read in parallel with requests by index and must be at least as long.
	 * Two requests taking 30000 and 15000 with a total of 45000 give one warning that lists both
	 * items.
	 */
	protected void logRequestsDuration(long duration, long[] requestsDuration, ExtDirectApiRequest... requests) {
		if (duration >= MAX_REQUEST_BUNDLE_DURATION) {
			String list = "";
			for (int i = 0; i < requests.length; i++) {
				ExtDirectApiRequest request = requests[i];
				long requestDuration = requestsDuration[i];
				list += Lang.get("services.extjs.router.long.request.item",
						request.getAction() + "." + request.getMethod(),
						requestDuration) + ", ";
			}
			alerterWebRequest.warn(Lang.get("services.extjs.router.long.request2",
					duration,
					list));
		}
	}

	protected void logRequest(List<UploadFileInfo> files, ExtDirectApiRequest... requests) {
		try {

			// The file line is logged once with the request count, before the per-request lines.
			if (files != null && !files.isEmpty()) {
				String fileDump = files.stream().map(UploadFileInfo::getOriginalFilename)
						.collect(Collectors.joining(","));
				alerterWebRequest
						.info(Lang.get("services.extjs.router.request.files", requests.length) + fileDump);
			}

			for (ExtDirectApiRequest request : requests) {
				alerterWebRequest.info(Lang.get("services.extjs.router.request") + gson.toJson(request));
			}

		} catch (Throwable t) {
			alerterWebRequest.error(t);
		}
	}

	protected void logResponse(ExtDirectApiResponse... responses) {
		try {
			for (ExtDirectApiResponse response : responses) {
				alerterWebRequest.info(Lang.get("services.extjs.router.response") + gson.toJson(response));
			}
		} catch (Throwable t) {
			alerterWebRequest.error(t);
		}
	}

	protected void logException(Throwable throwable) {
		// A null throwable is ignored, and errors whose root cause is a lost edit lock are not
		// logged.
		if (throwable != null
				&& !(ExceptionUtils.getRootCause(throwable) instanceof EditLockLostException))
			alerter.error(throwable);
	}

	@Override
	protected Object dispatchMethod(String action, Method method, Object parameters)
			throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {

		// Access checks come first and sit outside the try below. Their AccessDeniedException is
		// thrown as is, not wrapped as an invocation error.
		if (CrossTenantAccessGuard.isCrossTenantAccess()) {
			CrossTenantAccessGuard.auditDenial(alerterWebRequest, action + "." + method.getName());
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
		}
		if (CrossTenantAccessGuard.isTenantSessionInMasterContext()
				&& !CrossTenantAccessGuard.isAllowedInMasterContext(method)) {
			CrossTenantAccessGuard.auditDenial(alerterWebRequest, action + "." + method.getName());
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
		}

		// remote tenant: answer some licensing calls locally, forward the rest to the remote tenant
		if (MultitenancyInfoService.isRemoteTenant()) {
			Authentication auth = AuthenticationInfoService.getCurrentAuth();
			// For callers who are not MSP admins, AuthenticationManagement.isLogged answers false
			// instead of failing. Every other method is denied, and the denial is audited only for
			// user tokens.
			if (!httpProxyServerService.isMspAdminAuthorized(auth)) {
				if (isAuthenticationManagementAction(action)
						&& "isLogged".equals(method.getName())) {
					return false;
				}
				if (auth instanceof UserAuthenticationToken) {
					CrossTenantAccessGuard.auditDenial(alerterWebRequest, action + "." + method.getName());
				}
				throw new AccessDeniedException(Lang.get("common.access.is.denied"));
			}
			try {
				// Four licensing methods are served locally from the preload service. canDo is
				// served locally only while the locally allocated MSP licence can be used. All
				// other calls go to the remote tenant.
				if (isLicensingManagementAction(action)) {
					String methodName = method.getName();
					if ("getStateSnapshot".equals(methodName)) {
						return mspPreLoadService.getStateSnapshot();
					}
					if ("getLicenseInfo".equals(methodName)) {
						return mspPreLoadService.getLicenseInfo();
					}
					if ("updateLastViewed".equals(methodName)) {
						mspPreLoadService.updateLastViewed();
						return null;
					}
					if ("canDo".equals(methodName)
							&& mspPreLoadService.canUseLocalMspAllocatedLicense()) {
						return super.dispatchMethod(action, method, parameters);
					}
				}
				Future<Object> future = remoteTenantConnectionInfoService
						.dispatchMethod(action,
								method, parameters,
								MultitenancyInfoService.getTenantIdentifier());
				// Blocks until the remote tenant answers. Any failure, including one from the
				// local preload calls, becomes an ExtDirectSupportInvocationException.
				return future.get();
			} catch (Throwable t) {
				throw new ExtDirectSupportInvocationException(t);
			}
		}
		return super.dispatchMethod(action, method, parameters);
	}

	private boolean isLicensingManagementAction(String action) {
		return LicensingManagement.class.getSimpleName().equals(action);
	}

	private boolean isAuthenticationManagementAction(String action) {
		return AuthenticationManagement.class.getSimpleName().equals(action);
	}

	@EventListener
	private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
		// Licence events for tenants other than the master tenant are ignored.
		if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier()))
			return;

		configureRouter(event.getTenantIdentifier());
	}

	private void configureRouter(String tid) {
		// With no licence installed at all, the HTTP API is allowed. With a licence, the
		// SYS_CAN_USE_HTTP_API property decides, defaulting to false.
		boolean canUseApi = !licensingService.hasLicense()
				|| licensingService.canDo(tid, LicensingConstants.PROPERTY.SYS_CAN_USE_HTTP_API, false);
		boolean canUseCli = licensingService.canDo(tid, LicensingConstants.PROPERTY.SYS_CAN_USE_CLI, false);

		// Session ids are enforced exactly when the API is not allowed.
		setEnforceSid(!canUseApi);

		String cliClientName = ApiConstants.CLIENT_NAME.CLI.toString();
		// The CLI client name is removed from, or added to, the disallowed list on every run, so a
		// new licence can both grant and revoke CLI access.
		if (canUseCli) {
			removeFromDisallowedClients(cliClientName);
		} else {
			addToDisallowedClients(cliClientName);
		}

		alerter.l7info("services.extjs.router.configuration.applied", canUseApi, canUseCli);
	}

	@Override
	protected void onNewRequest(ExtDirectApiRequest request) {
		super.onNewRequest(request);
		fireEventIfUserApiCall(request);
	}

	@Override
	protected void onNewRequestBatch(ExtDirectApiRequest[] requests) {
		super.onNewRequestBatch(requests);
		// Only the first request of a batch is checked, so a batch fires at most one event.
		if (requests != null && requests.length > 0) {
			fireEventIfUserApiCall(requests[0]);
		}
	}

	private void fireEventIfUserApiCall(ExtDirectApiRequest request) {
		// The event fires only while session ids are not enforced and the request carries no sid.
		if (!getEnforceSid() && request.getSid() == null) {
			alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new ApiCalledByUserEvent());
		}
	}

}
