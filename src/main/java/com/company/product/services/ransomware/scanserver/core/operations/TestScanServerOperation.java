/*
 * Tests whether a scan server can run antivirus checks by getting an agent session on it and
 * handing that session and the request's target ping host to the helper service. For a non-default
 * server it first registers a test-connection lease and tries to reuse the holder's existing agent
 * session; otherwise it creates a new session, which is closed after the test unless it was
 * created for the default server. Cleanup closes such a temporary session first and then
 * unregisters the lease, asking to keep the agent session when the holder's session was used.
 * Agent errors with a known reason become a failure response with a localized description; other
 * errors are wrapped in ScanServerServiceException.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerHelperService;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.RegisterScanServerResponse;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.ransomware.scanserver.core.call.UnRegisterScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.utils.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("TestScanServerOperation")
public class TestScanServerOperation extends AbstractScanServerOperation {
    @Autowired
    private ScanServerHelperService scanServerHelperService;
    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;
    @Autowired
    private CreateScanServerAgentOperation createAgentOperation;
    @Autowired
    private CloseScanServerAgentOperation closeOperation;
    @Autowired
    private RegisterScanServerOperation registerOperation;
    @Autowired
    private AcquireScanServerAgentOperation acquireOperation;

    /**
     * Early returns for a failed registration or a platform mismatch skip the helper call but
     * still pass through the finally cleanup below.
     */
    public TestAntivirusAvailableResponse testAntivirusAvailable(TestAntivirusAvailableRequest request) throws ScanServerServiceException {
        Long scanServerId = request.getScanServerId();
        CreateAgentRequest createAgentRequest = request.getCreateAgentRequest();
        String agentSessionUuid = null;
        String leaseUuid = null;
        // holderSession marks a session taken from the holder that must outlive this test;
        // temporarySession marks one created here that must be closed afterwards.
        boolean holderSession = false;
        boolean temporarySession = false;
        TestAntivirusAvailableResponse response = new TestAntivirusAvailableResponse();
        try {
            if (scanServerId != null && !isDefaultScanServer(scanServerId)) {
                // Take a test-connection lease; it stays held until the test has finished and is released in the
                // finally block.
                RegisterScanServerResponse registerResponse = registerOperation.registerTestConnectionLease(scanServerId);
                if (!registerResponse.isSuccess()) {
                    return response.setSuccess(false).setReason(Lang.get("services.scanserver.register.failed", scanServerId));
                }
                // leaseUuid is set only after a successful registration, so the finally block
                // never unregisters a lease that was not taken.
                leaseUuid = registerResponse.getSessionUuid();
                agentSessionUuid = selectTestConnectionSession(scanServerId, createAgentRequest);
                holderSession = agentSessionUuid != null;
            }
            if (agentSessionUuid == null) {
                agentSessionUuid = createAgentOperation.createAgentSession(createAgentRequest).getSessionUuid();
                // Example: for the default server no lease is taken, a new session is created, and
                // temporarySession stays false, so that session is not closed here.
                temporarySession = !isDefaultScanServer(scanServerId);
            }

            // Compare the running agent platform against the selected server type
            if (request.isNeedCorrectPlatform()) {
                AgentSessionContext context = getAgentSessionContext(agentSessionUuid);
                // A null context skips the comparison, so the test goes on rather than failing on
                // platform.
                if (context != null && context.isWindows() != createAgentRequest.getIsSourceWindows()) {
                    return response.setSuccess(false).setReason(ScanServerServiceConstants.REASON.INCORRECT_PLATFORM.getDescription());
                }
            }
            response = scanServerHelperService.testAntivirusAvailable(agentSessionUuid, request.getTargetPingHost());
        } catch(Throwable t) {
            // Catching Throwable also covers errors; agent service exceptions become a failure
            // response returned from here, and the finally block still runs.
            if (t instanceof RtsItemRecoveryServiceException) {
                return convertAgentExceptionToFailureResponse((RtsItemRecoveryServiceException) t, request);
            }
            throw new ScanServerServiceException(t);
        } finally {
            try {
                if (temporarySession && agentSessionUuid != null) {
                    // Closed non-forced and synchronously, so the close has been attempted before
                    // the lease is released in the inner finally.
                    CloseRequest closeRequest = (CloseRequest) new CloseRequest().setSessionUuid(agentSessionUuid).setForce(false).setAsync(false);
                    agentSessionCloseOperation.run(closeRequest);
                }
            } catch (Throwable t) {
                // Close failures are only reported, so they cannot stop the lease from being
                // unregistered below.
                alerter.error(t);
            } finally {
                if (leaseUuid != null) {
                    try {
                        // keepAgentSession is true only when the holder's own session was reused,
                        // so unregistering the lease leaves that session running.
                        registerOperation.unregisterScanServer(new UnRegisterScanServerRequest()
                                .setScanServerId(scanServerId)
                                .setSessionUuid(leaseUuid)
                                .setRegister(true)
                                .setKeepAgentSession(holderSession));
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        }
        return response;
    }

    /**
     * Picks the holder's existing agent session for a test connection, or returns null when a fresh session has to be
     * created.
     */
    private String selectTestConnectionSession(Long scanServerId, CreateAgentRequest request) throws ScanServerServiceException {
        // Read the holder state under the holder lock.
        String cached;
        boolean establishing;
        ScanServerHolderDetail holderDetail;
        // Only a snapshot is read under LOCK; the agent lookups, reuse checks and closes below run
        // without holding it.
        synchronized (ScanServerHolderRegistry.LOCK) {
            holderDetail = getScanServerHolderDetail(scanServerId);
            if (holderDetail == null) {
                return null;
            }
            cached = holderDetail.getAgentSessionUuid();
            // INSTALL means the holder's agent session is still being set up and has not been
            // published yet.
            establishing = ScanServerHolderDetail.AGENT_STATE.INSTALL.equals(holderDetail.getAgentState());
        }
        if (cached == null) {
            return null;
        }
        if (!establishing) {
            // Established session: reuse only while endpoint and credentials still match.
            AgentSessionContext context = getAgentSessionContext(cached);
            // Example: an established session on the same endpoint but with a different credential
            // is not reused and is not closed; null is returned and a fresh session is created.
            boolean matches = context != null && isSameEndpoint(context, request)
                    && !isCredentialDifferent(context, request);
            return matches ? cached : null;
        }
        // A session still being installed is reused only with full request parity; otherwise it is closed and the
        // caller falls back to a fresh session.
        String failure = acquireOperation.getReuseFailure(cached, request);
        if (failure == null) {
            // The installing session passed the full reuse check, so it is published on the holder
            // before being handed to the test.
            acquireOperation.publishAgentSession(scanServerId, holderDetail, cached);
            alerter.l7info("services.scanserver.agent.reused", scanServerId, cached);
            return cached;
        }
        alerter.l7info("services.scanserver.agent.reuse.invalid", scanServerId, cached, failure);
        // If the close cannot be confirmed, the session is flagged to be closed on release and the
        // exception reaches the caller's catch, whose finally still releases the lease.
        if (!closeOperation.closeAndConfirm(scanServerId, cached, true, request)) {
            acquireOperation.markCloseOnRelease(scanServerId);
            throw new ScanServerServiceException(Lang.get("services.scanserver.agent.close.unconfirmed", scanServerId, cached));
        }
        synchronized (ScanServerHolderRegistry.LOCK) {
            // Clears the uuid only if the holder still points at the session that was just closed,
            // since another thread may have stored a new one meanwhile.
            if (cached.equals(holderDetail.getAgentSessionUuid())) {
                holderDetail.setAgentSessionUuid(null);
            }
        }
        return null;
    }

    private TestAntivirusAvailableResponse convertAgentExceptionToFailureResponse(RtsItemRecoveryServiceException t,
                                                                                  TestAntivirusAvailableRequest request) throws ScanServerServiceException {
        // The agent's reason code is mapped to a scan server reason, and the request's username is
        // used to fill the message.
        AgentServiceConstants.REASON agentReason = t.getCode();
        String username = request.getCreateAgentRequest().getCredential().getUsername();
        ScanServerServiceConstants.REASON reason = resolveReason(agentReason);
        String description = buildDescription(reason, username);
        // An empty description means no usable message exists, so the original error is rethrown
        // wrapped instead of returned as a failure.
        if (StringUtils.isEmpty(description)) {
            throw new ScanServerServiceException(t);
        }
        alerter.error(t);
        return new TestAntivirusAvailableResponse().setSuccess(false).setReason(description);
    }

    private ScanServerServiceConstants.REASON resolveReason(AgentServiceConstants.REASON agentReason) {
        // Mapping is by constant name: an agent reason with no same-named scan server reason, or
        // no reason at all, yields null and later the generic message.
        if (agentReason == null || !EnumUtils.isValidEnum(ScanServerServiceConstants.REASON.class, agentReason.name())) {
            return null;
        }
        return DtoHelperService.convertTo(ScanServerServiceConstants.REASON.class, agentReason);
    }

    private String buildDescription(ScanServerServiceConstants.REASON reason, String username) {
        if (reason == null) {
            return ScanServerServiceConstants.REASON.GENERIC.getDescription();
        }
        // Permission reasons put the username into the message; ACCESS_DENIED also adds the
        // requirements link text, and the utility reasons add the utility name.
        switch (reason) {
            case USER_NOT_SUDO:
                return MessageFormat.format(reason.getDescription(), username);
            case ACCESS_DENIED:
                return MessageFormat.format(reason.getDescription(), username, Lang.get("services.scanserver.link.requirements"));
            case PARTED_PERM_REQUIRED:
                return buildUtilityPermissionsDescription(reason, username, "parted");
            case FDISK_PERM_REQUIRED:
                return buildUtilityPermissionsDescription(reason, username, "fdisk");
            case ISCSID_PERM_REQUIRED:
                return buildUtilityPermissionsDescription(reason, username, "iscsid");
            case ISCSIADM_PERM_REQUIRED:
                return buildUtilityPermissionsDescription(reason, username, "iscsiadm");
            default:
                // Any other reason uses its own description, falling back to the generic one when
                // that description is empty.
                String base = reason.getDescription();
                if (reason == ScanServerServiceConstants.REASON.GENERIC || StringUtils.isEmpty(base)) {
                    return ScanServerServiceConstants.REASON.GENERIC.getDescription();
                }
                return base;
        }
    }

    private String buildUtilityPermissionsDescription(ScanServerServiceConstants.REASON reason, String username, String utility) {
        // Arguments fill message indices 0, 1 and 2; for example PARTED_PERM_REQUIRED for user
        // backup gets backup, parted and the link text in that order.
        return MessageFormat.format(reason.getDescription(), username, utility, Lang.get("services.scanserver.link.requirements"));
    }

    /**
     * Requests run one after another; a failure response does not stop the loop, but a thrown
     * exception ends it, drops the responses already gathered and is wrapped again.
     */
    public List<TestAntivirusAvailableResponse> testMalwareDetectionSettings(List<TestAntivirusAvailableRequest> requests) throws ScanServerServiceException {
        List<TestAntivirusAvailableResponse> responses = new ArrayList<>();
        try {
            for (TestAntivirusAvailableRequest request : requests) {
                responses.add(testAntivirusAvailable(request));
            }
            return responses;
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * Forwards {@code needCorrectPlatform} so callers can opt into the agent platform vs selected server type
     * comparison.
     */
    public TestAntivirusAvailableRequest createTestAntivirusAvailableRequest(String sourceVid, String savepointVid, Long scanServerId,
                                                                              String connectedIpAddress, boolean needCorrectPlatform) throws ScanServerServiceException {
        try {
            TestAntivirusAvailableRequest request = new TestAntivirusAvailableRequest();
            // The agent request is built from the source and savepoint ids, the scan server id and
            // the connected address, and is reused later both to create or match sessions and to
            // compare platforms.
            CreateAgentRequest createAgentRequest = createAgentOperation.createAgentRequest(sourceVid, savepointVid, scanServerId, connectedIpAddress);
            request.setCreateAgentRequest(createAgentRequest).setScanServerId(scanServerId).setNeedCorrectPlatform(needCorrectPlatform);
            return request;
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }
}
