/*
 * Authenticates a remote tenant login: a throttling service first admits or refuses the attempt
 * for a client identity, then the user, its tenant, the tenant's pairing info and the user's role
 * are checked in turn. The first check that fails returns a failure response; the method does not
 * throw. Any throwable is logged and returned as a failOthers response. The finally block reports
 * the outcome to the throttling service only for attempts this request began, so returns before
 * beginAttempt and OTHER_IN_PROGRESS refusals record nothing.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionThrottlingService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ManageRemoteTenantOperation extends AbstractTenantOperation
{
	@Autowired
	private UserService userService;

	/**
	 * A separate alerter bean that receives the login audit messages of this flow; caught
	 * throwables go to the inherited alerter instead.
	 */
	@Autowired
	@Qualifier("AlerterMSPConnection")
	private Alerter alerterMSPConnection;

	@Autowired
	protected MspConnectionThrottlingService mspConnectionThrottlingService;

	/**
	 * Operations to check authentication for user
	 */
	public CheckUserAuthenticationResponse checkUserAuthentication(CheckUserAuthenticationRequest request)
	{
		// Set only just before the success response, so every early return and every caught
		// throwable reports a failed attempt to finishAttempt.
		boolean success = false;
		// Stays false until beginAttempt returns something other than OTHER_IN_PROGRESS, so the
		// finally block never finishes an attempt this request did not begin.
		boolean attemptBegun = false;
		String username = request.getUsername();
		String clientIdentity = buildClientIdentity(request);
		String deploymentUuid = request.getClientDeploymentUuid();
		try
		{
			String password = request.getPassword();
			String stUuid = request.getStUuid();

			// With the current identity strategy this is null only when the request has no
			// username, and the attempt is not counted.
			if (clientIdentity == null)
			{
				return new CheckUserAuthenticationResponse(CheckUserAuthenticationResponse.RESULT.OTHERS,
						Lang.get("services.auth.failed.msp.missing.identity"), null, null, null, null);
			}

			// The deployment uuid only decides whether this debug trace is written and is not used
			// otherwise.
			if (deploymentUuid != null)
			{
				alerterMSPConnection.l7debug(Lang.get("services.auth.msp.login.info", clientIdentity, username));
			}

			MspConnectionThrottlingService.CanAttemptResponse canAttempt = mspConnectionThrottlingService.canAttempt(clientIdentity);
			if (!canAttempt.isPossible())
			{
				// The wait is passed in milliseconds, so 90 seconds left becomes
				// prettyMilliseconds(90000); beginAttempt has not run, so nothing is counted.
				return CheckUserAuthenticationResponse.failBlockedWait(
						Lang.get("services.auth.failed.msp.attempts", (short) 5,
								RenderingUtils.prettyMilliseconds(canAttempt.getSecondsLeft() * 1000)));
			}

			MspConnectionThrottlingService.BeginAttemptResponse throttlingResult = mspConnectionThrottlingService.beginAttempt(clientIdentity);
			attemptBegun = throttlingResult.getResult()
					!= MspConnectionThrottlingService.BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OTHER_IN_PROGRESS;
			if (!throttlingResult.isOk())
			{
				switch (throttlingResult.getResult())
				{
					case OTHER_IN_PROGRESS:
						return CheckUserAuthenticationResponse.failOthers(Lang.get("services.auth.failed.msp.in.progress"));
					// Reuses the seconds left from the earlier canAttempt call. attemptBegun is
					// true in this case, so the finally block still finishes the attempt as
					// failed.
					case ATTEMPT_REACHED:
						return CheckUserAuthenticationResponse.failBlockedWait(
								Lang.get("services.auth.failed.msp.attempts", (short) 5,
										RenderingUtils.prettyMilliseconds(canAttempt.getSecondsLeft() * 1000)));
					default:
						// The Throwable handler below catches this and returns it as a failOthers
						// response carrying this message.
						throw new FeatureNotSupportedException("MSP auth result not supported: " + throttlingResult.getResult());
				}
			}

			// Every rejection in this chain returns the same AUTHENTICATION_FAILED result, and the
			// specific reason goes only to the MSP connection log.
			User targetUser = userService.getByUsername(username);
			if (targetUser == null)
			{
				alerterMSPConnection.l7error("services.remote.tenant.login.no.user", username, stUuid);
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
			}
			else if (targetUser.isDisabled())
			{
				alerterMSPConnection.l7error("services.remote.tenant.login.disabled.user", username, stUuid,
						targetUser.getDisabledByUnsupportedLicense());
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
			}
			else if (targetUser.isSystemUser())
			{
				alerterMSPConnection.l7error("services.remote.tenant.login.system.user", username, stUuid);
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
			}
			else if (!targetUser.isCorrectPassword(password))
			{
				alerterMSPConnection.l7error("services.remote.tenant.login.bad.credentials", username, stUuid);
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
			}
			else if (BooleanUtils.isTrue(targetUser.getDeleted()) && StringUtils.isEmpty(stUuid))
			{
				alerterMSPConnection.l7error("services.remote.tenant.login.no.tenant.and.deleted.user", username, stUuid);
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
			}
			else if (targetUser.getDeleted() && targetUser.getTenant() == null && StringUtils.isNotEmpty(stUuid))
			{
				// The user is deleted and has no tenant. If pairing info still exists for this ST
				// uuid, it is removed and TENANT_DELETED is returned; otherwise the login fails as
				// usual.
				RemoteTenantInfo remoteTenantInfo = gr.getSingleByAttribute(RemoteTenantInfo.class, null,
						RemoteTenantInfo.ST_UUID_FIELD, stUuid);
				if (remoteTenantInfo != null)
				{
					gr.remove(remoteTenantInfo);
					return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.TENANT_DELETED);
				}
				alerterMSPConnection.l7error("services.remote.tenant.login.not.find.tenant.and.deleted.user", username, stUuid);
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
			}

			Tenant tenant = targetUser.getTenant() != null ? gr.reattach(targetUser.getTenant()) : null;
			// The outer test matches a missing tenant, a tenant that is not REMOTE_TENANT, or a
			// request tenant uuid that differs from the user's tenant uuid.
			if (tenant == null || Tenant.TYPE.REMOTE_TENANT != tenant.getType()
					|| StringUtils.isNotEmpty(request.getTenantUuid()) && !tenant.getUuid().equals(request.getTenantUuid()))
			{
				// Only a uuid mismatch passes this inner test, and only when no local Tenant has
				// the requested uuid. For example, with user tenant A and request uuid B: if B is
				// unknown locally, the login continues with A after a log entry; if B exists, it
				// fails.
				if (tenant == null || Tenant.TYPE.REMOTE_TENANT != tenant.getType()
						|| !StringUtils.isNotEmpty(request.getTenantUuid())
						|| gr.getByUuid(Tenant.class, request.getTenantUuid()) != null)
				{
					alerterMSPConnection.l7error("services.remote.tenant.not.valid.user", username);
					return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
				}
				// The tenant is non-null here because the inner test returned for a null tenant.
				alerterMSPConnection.l7error("services.remote.tenant.new", request.getTenantUuid(), tenant.getUuid());
			}
			if (!tenant.getStateInfo().getEnabled())
			{
				alerterMSPConnection.l7error("services.remote.tenant.disabled", tenant.getName(), tenant.getUuid());
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.TENANT_DISABLED);
			}
			// A paired tenant rejects the login only when both the last used address and the ST
			// uuid differ from the request; a match on either one is enough. Strings.CS compares
			// case-sensitively and treats two nulls as equal.
			if (tenant.getRemoteTenantInfo() != null
					&& !Strings.CS.equals(tenant.getRemoteTenantInfo().getLastUsedAddress(), request.getSourceHost())
					&& !Strings.CS.equals(tenant.getRemoteTenantInfo().getStUuid(), request.getStUuid()))
			{
				alerterMSPConnection.l7error("services.remote.tenant.used.by.other", tenant.getName(), tenant.getUuid());
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
			}
			Role role = targetUser.getRole() != null ? gr.reattach(targetUser.getRole()) : null;
			// A missing or non-remote role is reported through failOthers with a message, not as
			// AUTHENTICATION_FAILED.
			if (role == null || Role.TYPE.REMOTE_TENANT != role.getType())
			{
				return CheckUserAuthenticationResponse.failOthers(Lang.get("services.remote.tenant.not.remote.tenant.role"));
			}

			// A tenant without RemoteTenantInfo is accepted only when the request allows first
			// pairing.
			if (tenant.getRemoteTenantInfo() == null && !request.isAllowFirstPairing())
			{
				alerterMSPConnection.l7error("services.remote.tenant.login.not.paired", tenant.getName(), tenant.getUuid());
				return CheckUserAuthenticationResponse.fail(CheckUserAuthenticationResponse.RESULT.AUTHENTICATION_FAILED);
			}

			success = true;
			return CheckUserAuthenticationResponse.successAuthorization(tenant.getId(), tenant.getUuid(), targetUser.getId(),
					targetUser.getEmail());
		}
		catch (Throwable t)
		{
			// success stays false, so the finally block records a failed attempt.
			alerter.error(t);
			return CheckUserAuthenticationResponse.failOthers(t.getMessage());
		}
		finally
		{
			if (attemptBegun)
			{
				try
				{
					mspConnectionThrottlingService.finishAttempt(clientIdentity, success);
				}
				catch (Throwable finishError)
				{
					// Errors from finishAttempt are logged and dropped so they cannot replace the
					// response already being returned.
					alerter.error(finishError);
				}
			}
		}
	}

	/**
	 * Gives the throttling key. It is currently the username, so attempts are counted per username
	 * whatever host they come from.
	 */
	private String buildClientIdentity(CheckUserAuthenticationRequest request)
	{
		// we can use different strategies here
		return request.getUsername();
	}
}
