/*
 * Handles a login message from a remote tenant connection by converting it into a LoginRequest,
 * authenticating it, and replying with a LoginResponse that carries this side's version and
 * capabilities. Authentication resolves the tenant from the connection's tenant uuid, falling back
 * to the uuid in the request. When the proxy service reports the tenant's stored version as
 * unsupported, the two product versions must also match. Lookups and checks run inside
 * RunAsClosure blocks. A callback attached to the reply binds the connection to the tenant or
 * terminates it.
 */
package com.company.product.services.multitenancy.socket.receive.handler;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.msp.httpproxy.core.HttpProxyServerService;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantIncompatibleVersionEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse.RESULT;
import com.company.product.services.multitenancy.socket.receive.dto.LoginRequest;
import com.company.product.services.multitenancy.socket.receive.dto.LoginResponse;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageRequest;
import com.company.product.services.multitenancy.socket.receive.dto.ProcessMessageResponse;
import com.company.product.services.multitenancy.socket.receive.dto.RequestInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.socket.utils.SocketUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LoginHandler implements ReceiveRequestFromRemoteTenantIntegration {

	/**
	 * Alerter chosen by the AlerterMSPConnection qualifier; used for login messages, alarms and
	 * error reports.
	 */
	@Autowired
	@Qualifier("AlerterMSPConnection")
	private Alerter alerter;

	@Autowired
	private MultitenancyService multitenancyService;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

	@Autowired
	private HttpProxyServerService httpProxyServerService;

	/**
	 * Loads Tenant entities by uuid.
	 */
	@Autowired
	private GenericResolver gr;

	@Override
	public ProcessMessageResponse processMessage(final ProcessMessageRequest incomingRequest) {

		final RequestInfo info = incomingRequest.getRequestInfo();
		try {
			// Round-trips the untyped message through the shared Gson instance so its fields bind
			// to a LoginRequest. A message that parses to null skips authentication and yields a
			// failed reply.
			String paramStr = SocketUtils.getSharedGsonInstance().toJson(incomingRequest.getMessage());
			final LoginRequest request = SocketUtils.getSharedGsonInstance().fromJson(paramStr, LoginRequest.class);

			String resultingTenantUuid = null;
			// These defaults stand when request is null: no tenant uuid and result OTHERS.
			RESULT result = RESULT.OTHERS;
			final boolean success;
			if (request == null) {
				success = false;
			} else {
				this.alerter.l7info("services.msp.handler.login.request",
						new Object[] { info.getSourceHost(), info.getTenantUuid(),
								request.getUsername(), request.getProductVersion(),
								request.getClientType() });

				CheckUserAuthenticationResponse checkResponse = this
						.authenticateUserWithVersionCheck(request, info);
				result = checkResponse.getResult();
				if (checkResponse.isOK()) {
					success = true;

					this.alerter.l7info(
							"services.msp.handler.login.success",
							new Object[] { info.getSourceHost(), checkResponse.getTenantUuid(),
									checkResponse.getTenantId(), request.getUsername() });

					resultingTenantUuid = checkResponse.getTenantUuid();

					// Only single-tenant-director clients have their version and capabilities
					// stored; PROXY logins succeed without that update.
					if (LoginRequest.CLIENT_TYPE.SINGLE_TENANT_DIRECTOR == request.getClientType()) {
						this.updateRemoteTenantCapabilities(resultingTenantUuid, request.getProductVersion(),
								request.getCapabilities());
					}
				} else {
					success = false;

					this.alerter.l7warn("services.msp.handler.login.failure",
							new Object[] { info.getSourceHost(), checkResponse.getTenantUuid(),
									checkResponse.getTenantId(), request.getUsername(), checkResponse.getResult(),
									checkResponse.getReason() });
				}
			}
			// Success and failure both produce a reply; the success flag decides later, in the
			// send callback, whether the connection is kept or closed.
			return createResponse(resultingTenantUuid, success, result, info);
		} catch (Throwable t) {
			// Any throwable, from parsing, logging or authentication, closes the connection at
			// once and returns a response with no payload and no callback.
			this.alerter.error(t);
			this.terminateConnection(info.getConnectionIdentifier());
			return new ProcessMessageResponse(null, null);
		}
	}

	/**
	 * Stores the client's reported version and capabilities for the tenant, using
	 * runAsMasterSystemNoException rather than the runAsMasterSystem call used by the checks.
	 */
	private void updateRemoteTenantCapabilities(final String tenantUuid, final String shortVersion,
			final List<String> capabilities) {
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				LoginHandler.this.multitenancyService.updateRemoteTenantCapabilities(tenantUuid, shortVersion,
						capabilities);

				return null;
			}
		}.runAsMasterSystemNoException();
	}

	/**
	 * Looks the tenant up first by the uuid tied to the connection, then by the uuid the client
	 * sent; if neither exists the result is TENANT_DELETED. The stored remote version is null when
	 * the tenant has no remote info. When the HTTP proxy service reports that version as not
	 * compatible, a warning is logged and checkUserAuthentication, which also compares product
	 * versions, decides the result. Otherwise credentials are checked directly against the
	 * resolved uuid.
	 */
	private CheckUserAuthenticationResponse authenticateUserWithVersionCheck(final LoginRequest request,
			final RequestInfo info) throws Exception {
		return new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				String tenantUuid = info.getTenantUuid();

				Tenant remoteTenant = LoginHandler.this.gr.getByUuid(Tenant.class, tenantUuid);
				if (remoteTenant == null) {
					tenantUuid = request.getUuid();
					remoteTenant = LoginHandler.this.gr.getByUuid(Tenant.class, tenantUuid);
					if (remoteTenant == null) {
						return (T) CheckUserAuthenticationResponse.fail(RESULT.TENANT_DELETED);
					}
				}

				final String rtVersion = remoteTenant.getRemoteTenantInfo() == null ? null
						: remoteTenant.getRemoteTenantInfo().getVersion();
				if (!LoginHandler.this.httpProxyServerService.isSupportVersionCompatible(rtVersion)) {
					LoginHandler.this.alerter.l7warn("service.http.proxy.server.support.incompatible.version",
							new Object[] { remoteTenant.getUuid(), rtVersion });

					return (T) LoginHandler.this.checkUserAuthentication(request, info);
				}

				CheckUserAuthenticationRequest checkRequest = new CheckUserAuthenticationRequest()
						.setStUuid(request.getStUuid())
						.setTenantUuid(tenantUuid).setUsername(request.getUsername()).setPassword(request.getPassword())
						.setSourceHost(info.getSourceHost());

				return (T) LoginHandler.this.multitenancyService.checkUserAuthentication(checkRequest);
			}
		}.runAsMasterSystem();
	}

	/**
	 * Requires this side's short product version and the client's reported version to compare as
	 * equal before checking credentials. The check applies only when tenant info is found for the
	 * connection's uuid or, failing that, the client's uuid. With no tenant info, credentials are
	 * checked using the client's uuid. When the comparator returns anything but 0, the password is
	 * never checked and INCOMPATIBLE is returned.
	 */
	private CheckUserAuthenticationResponse checkUserAuthentication(final LoginRequest request,
			final RequestInfo info) throws Exception {
		return new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				String mtVersion = VersionService.getProductVersion().getShortVersion();
				int versionCheck = VersionComparator.compare(mtVersion, request.getProductVersion());
				CheckUserAuthenticationResponse checkResponse;

				String tenantUuid = info.getTenantUuid();
				TenantInfo tenantInfo = LoginHandler.this.multitenancyInfoService.getTenantInfo(tenantUuid);
				if (tenantInfo == null) {
					tenantUuid = request.getUuid();
					tenantInfo = LoginHandler.this.multitenancyInfoService.getTenantInfo(request.getUuid());
				}
				if (tenantInfo != null) {
					// Alarms keyed to this tenant id are removed on every attempt that finds
					// tenant info, before the version check may raise a new one.
					LoginHandler.this.alerter.removeAlarmsByLRParam(tenantInfo.getTenantId(),
							ResourceConstants.TYPE.TENANT.getTypeUuid());
					if (versionCheck != 0) {
						LoginHandler.this.alerter.alarmWarning(SOURCE.MSP,
								new RemoteTenantIncompatibleVersionEvent(tenantInfo.getTenantId(), tenantInfo.getName()));

						// An undismissed disconnected alarm is cleared since the tenant is
						// connecting, even though this login is then rejected.
						if (LoginHandler.this.alerter.existNotDismissed(ResourceConstants.TYPE.TENANT.getTypeUuid(),
								tenantInfo.getTenantId(), RemoteTenantDisconnectedEvent.class)) {
							LoginHandler.this.alerter.clearAlarmsForItemByLParamAndType(tenantInfo.getTenantId(),
									ResourceConstants.TYPE.TENANT, RemoteTenantDisconnectedEvent.class);
						}

						return (T) CheckUserAuthenticationResponse.fail(RESULT.INCOMPATIBLE);
					}
				}

				CheckUserAuthenticationRequest checkRequest = new CheckUserAuthenticationRequest()
						.setStUuid(request.getStUuid())
						.setTenantUuid(tenantUuid).setUsername(request.getUsername()).setPassword(request.getPassword())
						.setSourceHost(info.getSourceHost());
				checkResponse = LoginHandler.this.multitenancyService.checkUserAuthentication(checkRequest);

				return (T) checkResponse;
			}
		}.runAsMasterSystem();
	}

	/**
	 * The authentication result is converted by DtoHelperService into the matching
	 * LoginResponse.RESULT. This side's full version and local capabilities are attached whatever
	 * the outcome.
	 */
	private ProcessMessageResponse createResponse(final String tenantUuid, final boolean success,
			final RESULT result, final RequestInfo info) {

		LoginResponse response = new LoginResponse(DtoHelperService.convertTo(LoginResponse.RESULT.class, result));
		response.setMtVersion(VersionService.getProductVersion().getVersion());
		response.setMtCapabilities(MspCapabilityUtils.getLocalCapabilities());

		// The callback gets whether the reply was sent. Only a sent reply for a successful login
		// associates the connection with the tenant; an association failure is only reported and
		// the connection is left open. An unsent reply or a failed login terminates the
		// connection.
		return new ProcessMessageResponse(response, messageSent -> {
			if (messageSent && success) {
				try {
					allowConnection(info.getConnectionIdentifier(), info.getSourceHost(), tenantUuid);
				} catch (MspServiceException e) {
					LoginHandler.this.alerter.error(e);
				}
			} else {
				terminateConnection(info.getConnectionIdentifier());
			}
		});
	}

	private void allowConnection(String connectionIdentifier, String host, String tenantUuid)
			throws MspServiceException {
		// Binds the connection identifier to the tenant uuid and source host; a
		// MspServiceException here propagates to the reply callback, which reports it.
		this.remoteTenantConnectionInfoService.associateConnectionWithTenant(connectionIdentifier, tenantUuid, host);
	}

	private void terminateConnection(String connectionIdentifier) {
		this.remoteTenantConnectionInfoService.terminateConnection(connectionIdentifier);
	}

}
