/*
 * Checks whether a remote MSP host authorizes this tenant and keeps the stored listening port in
 * step with the host's answer. Both checkRemoteAuthorization overloads that take an MSPInfo copy
 * its host, credentials and UUIDs into an MspConnectRequest and hand it to the third overload.
 * That overload opens a client through getAdaptorBuilder, calls MultitenancyManagement on the
 * remote side and closes the client afterwards. getAndUpdatePortConnectIfAny runs that check as
 * master and writes back a changed port.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.model.MSPInfo;

import javax.net.ssl.SSLContext;

public class MspUtils {

    /**
     * Of the four timeouts, the authorization check pairs this 5000 connect value with
     * READ_TIMEOUT (120000), so an unreachable host fails fast while a slow reply still gets time;
     * CONNECT_TIMEOUT and SHORT_READ_TIMEOUT are not used here.
     */
    public static final int SHORT_CONNECT_TIMEOUT = 5 * 1000;
    public static final int CONNECT_TIMEOUT = 5 * 1000;
    public static final int SHORT_READ_TIMEOUT = 5 * 1000;
    public static final int READ_TIMEOUT = 120 * 1000;

    /**
     * Any exception while preparing the TLSv1.2 context or the builder is rethrown wrapped in
     * MspServiceException, so callers handle a single checked type.
     */
    public static ExtDirectAdaptorBuilder getAdaptorBuilder(String remoteHost, int remotePort, int connectTimeout, int readTimeout)
            throws MspServiceException {
        try {
            SSLContext sslContext = ExtDirectAdaptorBuilder.withInsecureTrustAll("TLSv1.2");
            return new ExtDirectAdaptorBuilder(remoteHost, remotePort, "0", null, null, null, connectTimeout, readTimeout, sslContext);
        } catch (Exception e) {
            throw new MspServiceException(e);
        }
    }

    /**
     * Best-effort sync: every Throwable, from the lookup, the remote call or the update, is
     * swallowed, so callers never see a failure and the stored port simply stays as it was.
     */
    public static void getAndUpdatePortConnectIfAny(final MspService mspService) {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    MSPInfo msp = mspService.getMSP();
                    CheckRemoteTenantAuthorizationResponseDto response = checkRemoteAuthorization(msp);
                    // A response that is not OK leaves the port untouched; for an OK one, stored
                    // 8443 and reported 9443 leads to updatePortChanged(9443), while equal ports
                    // skip the write.
                    if (response.isOK()) {
                        if (response.getListeningPort() != msp.getListeningPort()) {
                            mspService.updatePortChanged(response.getListeningPort());
                        }
                    }
                    return null;
                }
            }.runAsMasterNoException();
        } catch (Throwable e) {
            // ignored: the port update is best effort
        }
    }

    /**
     * No version or client deployment UUID is set on this request, unlike the overload below,
     * which adds the version.
     */
    public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MSPInfo mspInfo) throws Exception {
        MspConnectRequest mspConnectRequest = new MspConnectRequest()
                .setHost(mspInfo.getHost())
                .setPort(mspInfo.getPort())
                .setUsername(mspInfo.getUsername())
                .setPassword(mspInfo.getPassword())
                .setTenantUuid(mspInfo.getUuid())
                .setStUuid(mspInfo.getStUuid());
        return checkRemoteAuthorization(mspConnectRequest);
    }

    /**
     * The version given here reaches the remote side as the full product version.
     */
    public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MSPInfo mspInfo, String version) throws Exception {
        MspConnectRequest mspConnectRequest = new MspConnectRequest()
                .setHost(mspInfo.getHost())
                .setPort(mspInfo.getPort())
                .setUsername(mspInfo.getUsername())
                .setPassword(mspInfo.getPassword())
                .setTenantUuid(mspInfo.getUuid())
                .setStUuid(mspInfo.getStUuid())
                .setRtVersion(version);
        return checkRemoteAuthorization(mspConnectRequest);
    }

    /**
     * The try-with-resources closes the client after this single call, even when the call throws;
     * exceptions are not caught and reach the caller.
     */
    public static CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(MspConnectRequest mspConnectRequest) throws Exception {
        try (ExtDirectAdaptorBuilder adaptorBuilder = getAdaptorBuilder(mspConnectRequest.getHost(), mspConnectRequest.getPort(), SHORT_CONNECT_TIMEOUT, READ_TIMEOUT)) {
            MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
            return multitenancyManagement.checkRemoteAuthorization(new CheckRemoteTenantAuthorizationRequest()
                    .setUsername(mspConnectRequest.getUsername())
                    .setPassword(mspConnectRequest.getPassword())
                    .setTenantUuid(mspConnectRequest.getTenantUuid())
                    .setStUuid(mspConnectRequest.getStUuid())
                    .setClientDeploymentUuid(mspConnectRequest.getClientDeploymentUuid())
                    .setFullProductVersion(mspConnectRequest.getRtVersion())
                    .setCapabilities(MspCapabilityUtils.getLocalCapabilities()));
        }
    }
}
