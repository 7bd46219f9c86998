/*
 * Exposes remote-callable operations, limited to the master tenant and gated by a license property
 * and a permission, that let a standalone installation register with, connect to, update and
 * detach from an MSP server. Connection calls open a short-lived RPC adaptor to the MSP host, send
 * the credentials, UUIDs, product version and local capabilities, and turn the reply into an
 * MspConnectResponse. The MSPInfo record held by MspService is the shared state: saveMspInfo
 * rebuilds and persists it from the MSP reply and then calls addConnection, which checks
 * authorization against that stored record and opens the socket connection. Changing the
 * license-override preference and removing the MSP coordinate the allocated-license service, the
 * stored record and the socket service, so the local license is restored when MSP licensing is
 * turned off or the MSP is removed. Most failures are wrapped in MspManagementException; timeouts
 * and some remote errors become result codes instead.
 */
package com.company.product.services.msp.standalone.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.msp.dto.MspConnectResponse;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;
import com.company.product.api.services.msp.standalone.StandaloneManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.event.EventConstants;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.httpproxy.core.HttpProxyClientService;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.shared.exceptions.MSPHandshakeException;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.core.MspAllocatedLicenseService;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.standalone.event.MSPDisabledEvent;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.util.Objects;

import org.apache.http.conn.ConnectTimeoutException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * The facade for managing the connection between Standalone system with MSP
 */
@Service
@RemotingApiAction(StandaloneManagement.class)
public class StandaloneFacade implements StandaloneManagement {

	/**
	 * Owns the socket connection to the MSP; its isConnected result is treated as "not connected"
	 * when null.
	 */
	@Autowired
	private StandaloneSocketConnectionService standaloneSocketConnectionService;
	@Autowired
	private MspService mspService;
	/**
	 * Logs failures that are swallowed, raises MSP alarms, and is queried for an undismissed
	 * incompatible-version alarm, which suppresses further disabled or disconnected warnings.
	 */
	@Autowired
	@Qualifier("AlerterMSPConnection")
	private Alerter alerter;
	/**
	 * Only passed through to the socket service when connecting or disconnecting.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	/**
	 * Supplies the installation UUID that is sent to the MSP as the client deployment UUID.
	 */
	@Autowired
	private ConfigurationInfoService configurationInfoService;
	/**
	 * Used only in addConnection, to push changed MSP version and capability data.
	 */
	@Autowired
	private HttpProxyClientService httpProxyClientService;
	/**
	 * Handles the MSP-allocated license: pushing the override preference to the MSP, loading or
	 * restoring licenses, and re-signing retention state.
	 */
	@Autowired
	private MspAllocatedLicenseService mspAllocatedLicenseService;

	/**
	 * Checks the credentials at the MSP through MspUtils.checkRemoteAuthorization and returns only
	 * its result and reason; nothing is stored and no certificate is fetched.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public MspConnectResponse connect(MspConnectRequest request) throws MspManagementException {
		try {
			String deploymentUuid = configurationInfoService.getProductInstallationUuid();
			// The caller's request object is modified in place so the installation UUID travels
			// with it.
			request.setClientDeploymentUuid(deploymentUuid);
			CheckRemoteTenantAuthorizationResponseDto response = MspUtils.checkRemoteAuthorization(request);
			return new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason());
		} catch (Throwable t) {
			// Only the cause is inspected, so a connect timeout or multitenancy error becomes a
			// result code only when it arrives wrapped in another exception; anything else,
			// including the NullPointerException from a null request, is rethrown wrapped.
			if (t.getCause() instanceof ConnectTimeoutException) {
				return MspConnectResponse.connectTimeout();
			} else if (t.getCause() instanceof MultitenancyManagementException) {
				return MspConnectResponse.incompatibleProduct();
			} else {
				throw new MspManagementException(t);
			}
		}
	}

	/**
	 * Like connect, but builds the authorization request here with the stored MSP's identifiers
	 * and also asks the MSP for its certificate, which is returned but not written to disk.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public MspConnectResponse connectAndGetCertificate(MspConnectRequest request) throws MspManagementException {
		try {
			MSPInfo msp = mspService.getMSP();
			CheckRemoteTenantAuthorizationResponseDto response;
			// The adaptor is closed when this block ends, before the reply is turned into a
			// response.
			try (ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(request.getHost(), request.getPort(), MspUtils.CONNECT_TIMEOUT, MspUtils.READ_TIMEOUT)) {
				MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
				// A request carrying this exact placeholder string while an MSP is stored reuses
				// the stored password, so a client can resubmit the form without knowing the real
				// password.
				String password = ((msp != null) && "$FAKE_PASSWORD$".equals(request.getPassword()))
						? msp.getPassword() : request.getPassword();
				String deploymentUuid = configurationInfoService.getProductInstallationUuid();
				// With no stored MSP, both identifiers are sent as null; the short and full
				// product versions are both sent.
				response = multitenancyManagement.connectAndGetCertificate(new CheckRemoteTenantAuthorizationRequest()
						.setUsername(request.getUsername())
						.setPassword(password)
						.setStUuid(msp != null ? msp.getStUuid() : null)
						.setTenantUuid(msp != null ? msp.getUuid() : null)
						.setProductVersion(VersionService.getProductVersion().getShortVersion())
						.setClientDeploymentUuid(deploymentUuid)
						.setFullProductVersion(VersionService.getProductVersion().getVersion())
						.setCapabilities(MspCapabilityUtils.getLocalCapabilities()));
			}
			// The certificate is attached only when the reply flags it as retrieved, even if the
			// overall result is OK.
			return new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason())
					.setCertificateDto(response.isGetCertificateOK() ? response.getCertificate() : null);
		} catch (Throwable t) {
			if (t.getCause() instanceof ConnectTimeoutException) {
				return MspConnectResponse.connectTimeout();
			} else if (t.getCause() instanceof MultitenancyManagementException) {
				return MspConnectResponse.incompatibleProduct();
			} else {
				throw new MspManagementException(t);
			}
		}
	}

	/**
	 * Fetches MSP details from the remote side, rebuilds and saves the local MSP record, then
	 * connects through addConnection; a null request means "reconnect with the stored settings".
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public MspConnectResponse saveMspInfo(MspConnectRequest request) throws MspManagementException {
		try {
			MSPInfo msp = mspService.getMSP();
			// Each value comes from the stored record when the request is null, otherwise from the
			// request, except that the password placeholder maps back to the stored password. With
			// neither a request nor a stored MSP the dereference throws and the catch wraps it.
			String password = ((request == null) && (msp != null))
					|| ((msp != null) && "$FAKE_PASSWORD$".equals(request.getPassword()))
					? msp.getPassword() : request.getPassword();
			String host = (request == null) && (msp != null) ? msp.getHost() : request.getHost();
			int port = (request == null) && (msp != null) ? msp.getPort() : request.getPort();
			String username = (request == null) && (msp != null) ? msp.getUsername() : request.getUsername();
			// Uses the normal connect and read timeouts, unlike removeMSP, which uses the short
			// ones.
			try (ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(host, port,
					MspUtils.CONNECT_TIMEOUT, MspUtils.READ_TIMEOUT)) {
				MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
				GetMspInfoResponse response;
				String deploymentUuid = configurationInfoService.getProductInstallationUuid();
				response = multitenancyManagement.getMspInfo(new CheckRemoteTenantAuthorizationRequest()
						.setUsername(username)
						.setPassword(password)
						.setStUuid(msp != null ? msp.getStUuid() : null)
						.setTenantUuid(msp != null ? msp.getUuid() : null)
						.setClientDeploymentUuid(deploymentUuid)
						.setFullProductVersion(VersionService.getProductVersion().getVersion())
						.setCapabilities(MspCapabilityUtils.getLocalCapabilities()));
				// The record is rebuilt whenever the reply carries MSP info, even when its result
				// is not OK.
				if (response.getMspInfo() != null) {
					// Name, UUIDs, listening port, contact data, version and capabilities come
					// from the MSP; host, port and credentials come from the local inputs. All
					// allocated-license and retention fields are carried over from the old record,
					// and both change flags are reset to false.
					MSPInfo mspInfo = new MSPInfo()
						.setName(response.getMspInfo().getName())
						.setUuid(response.getMspInfo().getUuid())
						.setStUuid(response.getMspInfo().getStUuid())
						.setHost(host)
						.setPort(port)
						.setListeningPort(response.getMspInfo().getListeningPort())
						.setUsername(username)
						.setPassword(password)
						.setContactEmail(response.getMspInfo().getContactEmail())
						.setContactPhone(response.getMspInfo().getContactPhone())
						.setWebsite(response.getMspInfo().getWebsite())
						.setAllowMspLicenseOverride(resolveAllowMspLicenseOverride(request, msp))
						.setMspAllocatedLicenseUuid(msp != null ? msp.getMspAllocatedLicenseUuid() : null)
						.setLocalLicenseUuidBeforeMsp(msp != null ? msp.getLocalLicenseUuidBeforeMsp() : null)
						.setMspAllocatedLicenseRetentionHours(msp != null ? msp.getMspAllocatedLicenseRetentionHours() : null)
						.setMspAllocatedLicenseSignature(msp != null ? msp.getMspAllocatedLicenseSignature() : null)
						.setMspAllocatedLicenseDisconnectedAt(msp != null ? msp.getMspAllocatedLicenseDisconnectedAt() : null)
						.setMspAllocatedLicenseRetentionExpiresAt(msp != null ? msp.getMspAllocatedLicenseRetentionExpiresAt() : null)
						.setMspAllocatedLicenseLastObservedAt(msp != null ? msp.getMspAllocatedLicenseLastObservedAt() : null)
						.setMspAllocatedLicenseRetentionStateSignature(msp != null ? msp.getMspAllocatedLicenseRetentionStateSignature() : null)
						.setIsUserCredentialChanged(false)
						.setIsNewSSLCertificateInstalled(false)
						.setVersion(response.getMspInfo().getVersion())
						.setCapabilities(MspCapabilityUtils.toColumnValue(response.getMspInfo().getCapabilities()));
					// The MSP certificate is written to disk before the record is saved.
					CertificateUtils.generateCertificateFile(response.getCertificate(), "tomcat/cert/msp.cert");
					// Pushes the resolved override preference of the new record to the MSP,
					// together with the capabilities the MSP just reported.
					mspAllocatedLicenseService.updateRemoteTenantMspLicenseOverride(mspInfo,
							getAllowMspLicenseOverride(mspInfo), response.getMspInfo().getCapabilities());
					// Recomputed from the previous and the new record before saving, so the saved
					// row holds this value and not the one copied from the old record.
					mspInfo.setMspAllocatedLicenseRetentionStateSignature(
							mspAllocatedLicenseService.resignRetentionStateForPassword(msp, mspInfo));
					mspService.saveMSP(mspInfo);
					// Capabilities are handed on only after the new record is saved.
					mspAllocatedLicenseService.onMspCapabilitiesReceived(response.getMspInfo().getCapabilities());
				}
				// A failed result is returned without connecting, although the record may already
				// have been saved above.
				if (!response.isOK()) {
					return new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason());
				}
			}
			// Reached when the reply was OK; addConnection reads back the record just saved.
			return addConnection();
		} catch (Throwable t) {
			if (t.getCause() instanceof ConnectTimeoutException) {
				return MspConnectResponse.connectTimeout();
			} else if (t.getCause() instanceof MultitenancyManagementException) {
				return MspConnectResponse.incompatibleProduct();
			} else {
				throw new MspManagementException(t);
			}
		}
	}

	/**
	 * Passes the editable contact fields straight to MspService and wraps any failure.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void updateMspContactInfo(UpdateMspContactInfoDto request) throws MspManagementException {
		try {
			mspService.updateMSPInfo(request.getName(), request.getContactEmail(), request.getContactPhone(),
					request.getWebsite());
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}

	/**
	 * Stores the preference for letting the MSP override the local license and applies it at once.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void updateAllowMspLicenseOverride(boolean allowMspLicenseOverride) throws MspManagementException {
		try {
			MSPInfo msp = mspService.getMSP();
			// Both branches need an existing MSP record; without one this assertion fails and the
			// failure is wrapped.
			ValidationUtils.assertNotNull(msp, "common.no.item");
			if (allowMspLicenseOverride) {
				// When enabling, the MSP is told first. If that call throws, the local preference
				// stays unchanged and no license is loaded.
				mspAllocatedLicenseService.updateRemoteTenantMspLicenseOverride(msp, true);
				mspService.updateAllowMspLicenseOverride(true);
				mspAllocatedLicenseService.loadFromMspIfAllowed();
			} else {
				// When disabling, local state changes first and the local license is restored. The
				// remote update afterwards is best effort: its failure is only logged, so
				// disabling always takes effect locally.
				mspService.updateAllowMspLicenseOverride(false);
				mspAllocatedLicenseService.restoreLocalLicense();
				standaloneSocketConnectionService.dismissLicenseAllocationRetentionAlarm();
				try {
					mspAllocatedLicenseService.updateRemoteTenantMspLicenseOverride(msp, false);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}

	/**
	 * Reloads the MSP-allocated license, which the service applies only if the override is
	 * allowed.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void notifyMspAllocatedLicenseChanged() throws MspManagementException {
		try {
			mspAllocatedLicenseService.loadFromMspIfAllowed();
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}

	/**
	 * Marks the stored MSP record as having a changed SSL certificate.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void notifySslCertificateChange() throws MspManagementException {
		try {
			mspService.updateMSPCertificateChanged();
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}
	
	/**
	 * Sets the socket service's tenant-disabled flag; nothing else changes here.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	@SuppressWarnings("deprecation")
	public void notifyTenantDisabled() throws MspManagementException {
		try {
			standaloneSocketConnectionService.setTenantDisabled(true);
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}
	
	/**
	 * Handles the MSP's notice that it restarted its listener, and in every case that does not
	 * throw, sets the restart flag on the socket service.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	@SuppressWarnings("deprecation")
	public void notifyMspRestartListening(int port) throws MspManagementException {
		try {
			// A port of -1 carries no new port, so no port is recorded; instead a disabled warning
			// is raised, naming the stored host or an empty string if none.
			if (port != -1) {
				mspService.updatePortChanged(port);
			} else {
				MSPInfo msp = mspService.getMSP();
				// Skipped while an incompatible-version alarm is still undismissed, so that alarm
				// is not joined by a second one.
				if (!alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
					alerter.alarmWarning(EventConstants.SOURCE.MSP,
							new MSPDisabledEvent(msp != null ? msp.getHost() : ""));
				}
			}
			standaloneSocketConnectionService.setMSPServerSocketRestart(true);
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}

	/**
	 * Marks the stored MSP record as having changed user credentials.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void notifyUserCredentialChange() throws MspManagementException {
		try {
			mspService.updateMSPCredentialChanged();
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}

	/**
	 * Removes the MSP only if there is no connection or the disconnect succeeds; a false result
	 * from disconnect leaves everything as it was and returns normally.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void removeMSP() throws MspManagementException {
		try {
			if (Objects.isNull(standaloneSocketConnectionService.isConnected()) ||
					standaloneSocketConnectionService.disconnect(alerter, settingsService)) {
				MSPInfo msp = mspService.getMSP();
				// Any failure in this block, including building the adaptor, is only logged, so
				// local removal still goes ahead when the MSP is unreachable. The short timeouts
				// limit how long that wait can be.
				try (ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(msp.getHost(), msp.getPort(),
						MspUtils.SHORT_CONNECT_TIMEOUT, MspUtils.SHORT_READ_TIMEOUT)) {
					MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
					multitenancyManagement.askRemoveRemoteTenant(
							new AskRemoveRemoteTenant().setStUuid(msp.getStUuid()).setTenantUuid(msp.getUuid()));
				} catch (Throwable t) {
					// not fail removing
					alerter.error(t);
				}
				// Runs only after the remote removal request has been attempted.
				restoreLocalLicenseAndRemoveMsp();
			}
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}

	/**
	 * Restores the local license and removes the MSP record.
	 *
	 * @throws MspServiceException if the MSP service fails
	 */
	private void restoreLocalLicenseAndRemoveMsp() throws MspServiceException {
		// Shared by removeMSP and by addConnection when the MSP reports the tenant deleted; the
		// license is restored before the record is removed.
		mspAllocatedLicenseService.restoreLocalLicense();
		mspService.removeMSP();
		standaloneSocketConnectionService.dismissLicenseAllocationRetentionAlarm();
	}

	/**
	 * Returns null when no MSP is stored. The password is never copied into the DTO, and the
	 * connected flag is taken as is from the socket service, so it may be null.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public MspInfoDto getMspInfo() throws MspManagementException {
		try {
			MSPInfo msp = mspService.getMSP();
			MspInfoDto dto = null;
			if (msp != null) {
				dto = new MspInfoDto()
					.setHost(msp.getHost())
					.setPort(msp.getPort())
					.setUsername(msp.getUsername())
					.setContactEmail(msp.getContactEmail())
					.setContactPhone(msp.getContactPhone())
					.setWebsite(msp.getWebsite())
					.setAllowMspLicenseOverride(getAllowMspLicenseOverride(msp))
					.setConnected(standaloneSocketConnectionService.isConnected());
			}
			return dto;
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}

	/**
	 * Resolves the MSP license-override preference for save flows while defaulting legacy rows to enabled.
	 *
	 * @param request MSP connection request for the save flow
	 * @param existingMsp the currently stored MSP record if present
	 * @return the resolved preference
	 */
	private Boolean resolveAllowMspLicenseOverride(MspConnectRequest request, MSPInfo existingMsp) {
		// An explicit preference in the request wins. Otherwise the stored value is used, so a
		// save with no preference keeps the current setting.
		if (request != null && request.getAllowMspLicenseOverride() != null) {
			return request.getAllowMspLicenseOverride();
		}
		return getAllowMspLicenseOverride(existingMsp);
	}

	/**
	 * Resolves the local persisted MSP license-override preference, defaulting legacy rows to enabled.
	 *
	 * @param msp the currently stored MSP record if present
	 * @return {@code false} only when explicitly disabled, otherwise {@code true}
	 */
	private Boolean getAllowMspLicenseOverride(MSPInfo msp) {
		// Null record, null field or TRUE all give true; only an explicit FALSE gives false.
		return msp == null || !Boolean.FALSE.equals(msp.getAllowMspLicenseOverride());
	}

	/**
	 * Checks authorization for the stored MSP and, on success, updates the port and version data,
	 * loads any allocated license and opens the socket connection.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public MspConnectResponse addConnection() throws MspManagementException {
		MSPInfo msp = null;
		try {
			msp = mspService.getMSP();
			ValidationUtils.assertNotNull(msp, "common.no.item");
			// Reads the record again rather than passing msp; both reads come before any update
			// made in this method.
			CheckRemoteTenantAuthorizationResponseDto response = MspUtils.checkRemoteAuthorization(mspService.getMSP(),
					VersionService.getProductVersion().getVersion());
			if (response.isOK()) {
				// A listening port of -1 in the reply means no port was sent; for example, stored
				// 9000 and reply 9001 records 9001.
				if (response.getListeningPort() != -1
						&& msp.getListeningPort().intValue() != response.getListeningPort()) {
					mspService.updatePortChanged(response.getListeningPort());
				}
				String mtVersion = response.getMtVersion();
				String mtCapabilities = MspCapabilityUtils.toColumnValue(response.getMtCapabilities());
				mspAllocatedLicenseService.onMspCapabilitiesReceived(response.getMtCapabilities());
				// Falls back to the stored version when the MSP sends none, so a missing version
				// alone does not count as a change.
				String effectiveMtVersion = mtVersion != null ? mtVersion : msp.getVersion();
				if (msp.hasVerCompatibleInfoChanged(effectiveMtVersion, mtCapabilities)) {
					httpProxyClientService.updateMSPVersionCompatibleInfo(msp, effectiveMtVersion, mtCapabilities);
				}
				// Reads the record again, after a possible port update above, instead of reusing
				// msp.
				mspAllocatedLicenseService.loadFromMspIfAllowed(mspService.getMSP());
				// Connects to the listening port from the reply, not the stored one.
				standaloneSocketConnectionService.addConnection(msp.getHost(), response.getListeningPort(), alerter,
						settingsService);
				return MspConnectResponse.ok();
			} else {
				// A deleted tenant triggers the same local cleanup as removeMSP, without
				// contacting the MSP; other failure results are only returned.
				if (AbstractConnectionResponse.RESULT.TENANT_DELETED == response.getResult()) {
					restoreLocalLicenseAndRemoveMsp();
				} else if (AbstractConnectionResponse.RESULT.TENANT_DISABLED == response.getResult()
						&& !alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
					alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisabledEvent(msp.getHost()));
				}
				return new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason());
			}
		} catch (Throwable t) {
			// These three failure types are matched on the throwable itself, not its cause, and
			// become result codes without an alarm; only the handshake failure is logged.
			if (t instanceof MSPHandshakeException) {
				alerter.error(t);
				return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.AUTHENTICATION_FAILED);
			} else if (t instanceof RpcConnectTimeoutException) {
				return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_TIME_OUT);
			} else if (t instanceof RpcHttpHostConnectException ) {
				return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_REFUSED);
			}
			// Other failures raise a disconnected warning unless an incompatible-version alarm is
			// pending. A failure while raising it is only logged, so the original error is still
			// the one rethrown.
			try {
				if (!alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
					alerter.alarmWarning(EventConstants.SOURCE.MSP,
							new MSPDisconnectedEvent(msp != null ? msp.getHost() : "", t.getMessage()));
				}
			} catch (Throwable e) {
				alerter.error(e);
			}
			throw new MspManagementException(t);
		}
	}
	
	/**
	 * Requires an existing connection: a null isConnected result throws, and that exception is
	 * caught below and wrapped once more. The boolean returned by the socket service's disconnect
	 * is ignored.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
	@Secured("PERMISSION_MANAGE_MSP")
	@Override
	public void disconnect() throws MspManagementException {
		try {
			if (Objects.isNull(standaloneSocketConnectionService.isConnected())) {
				throw new MspManagementException("Not connected to MSP");
			}
			standaloneSocketConnectionService.disconnect(alerter, settingsService);
		} catch (Throwable t) {
			throw new MspManagementException(t);
		}
	}
}
