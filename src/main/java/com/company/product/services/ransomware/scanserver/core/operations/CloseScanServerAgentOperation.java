/*
 * Closes agent sessions created for scan servers and cleans up the registry holders that
 * referenced them. Before a close, the session's HostInfo credentials may be replaced. Supplied
 * test credentials win when proven to work: root over SSH for Linux, or an SMB logon for Windows.
 * Otherwise the scan server's saved credentials are used when the session still targets that
 * server, and each change is mirrored into the agent's volatile object. closeAndConfirm runs a
 * synchronous close and reports whether the session context is gone. closeAgentSession also stops
 * two threads closing one session, then removes or keeps the holder depending on whether the close
 * was confirmed, touching holder details only under ScanServerHolderRegistry.LOCK.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Closes retained scan-server agent sessions and keeps their close credentials in sync with the scan server.
 */
@Component("CloseScanServerAgentOperation")
public class CloseScanServerAgentOperation extends AbstractScanServerOperation {

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    @Autowired
    private VolatileObjectService volatileObjectService;

    // Logon failures that count as a definite rejection of the credentials.
    private static final Set<AgentServiceConstants.REASON> SMB_LOGON_REJECTED = EnumSet.of(
            AgentServiceConstants.REASON.INVALID_CREDENTIAL, AgentServiceConstants.REASON.ACCESS_DENIED,
            AgentServiceConstants.REASON.PASSWORD_EXPIRED);
    // Rechecked after a short pause instead of trusting one failed attempt.
    static final int SMB_LOGON_REJECTED_ATTEMPTS = 2;
    /**
     * This is the pause before each repeat attempt; with 2 attempts the check takes one 2-second
     * pause plus two logon tries.
     */
    static final long SMB_LOGON_RECHECK_MILLIS = 2_000L;

    /**
     * Closes the session synchronously and returns whether it is gone. Supplied credentials replace
     * the saved ones only when they are proven to work.
     */
    boolean closeAndConfirm(Long scanServerId, String sessionUuid, boolean force) {
        return closeAndConfirm(scanServerId, sessionUuid, force, null);
    }

    boolean closeAndConfirm(Long scanServerId, String sessionUuid, boolean force, CreateAgentRequest alternativeRequest) {
        // A session that no longer exists counts as already closed.
        AgentSessionContext context = getAgentSessionContext(sessionUuid);
        if (context == null) {
            return true;
        }
        // On Linux, supplied credentials with root access win. Otherwise, and always on Windows,
        // saved credentials are applied first. The Windows check then swaps in supplied ones only
        // after confirming that the just-applied saved ones are rejected, so the order of these
        // two calls matters.
        if (!useWorkingTestCredentials(context, alternativeRequest)) {
            refreshCloseCredentials(scanServerId, context);
            useTestCredentialsWhenSavedOnesFail(context, alternativeRequest);
        }
        try {
            CloseRequest closeRequest = (CloseRequest) new CloseRequest()
                    .setSessionUuid(sessionUuid)
                    .setForce(force)
                    .setAsync(false);
            // Close errors are only logged. The result comes from the lookup below, which reflects
            // the outcome because async is false.
            agentSessionCloseOperation.run(closeRequest);
        } catch (Throwable e) {
            alerter.error(e);
        }
        return getAgentSessionContext(sessionUuid) == null;
    }

    /**
     * Applies the scan server's saved credentials when the session still points at its host
     * (and, for Linux agents, its SSH port).
     */
    void refreshCloseCredentials(Long scanServerId, AgentSessionContext context) {
        HostInfo hostInfo = context.getHostInfo();
        // Only retainable sessions of non-default scan servers with a known host are touched.
        if (scanServerId == null || isDefaultScanServer(scanServerId) || hostInfo == null ||
                !isRetainable(context)) {
            return;
        }
        try {
            ScanServer scanServer = gr.get(ScanServer.class, scanServerId);
            if (scanServer == null) {
                return;
            }
            // A missing SSH port compares as 22. For example, server host "Scan01" with no port
            // matches a Linux session at "scan01" port 22, but not one at port 2222.
            Integer port = scanServer.getSshPort() != null ? scanServer.getSshPort().intValue() : 22;
            String serverHost = scanServer.getHost() == null ? null : scanServer.getHost().toLowerCase(Locale.ROOT);
            String sessionHost = context.getIpAddress() == null ? null : context.getIpAddress().toLowerCase(Locale.ROOT);
            // Hosts compare case-insensitively, and two null hosts count as equal. The port
            // matters only for non-Windows agents.
            if (!Objects.equals(serverHost, sessionHost) ||
                    (!isWindowsAgent(context) && !Objects.equals(port, context.getPort()))) {
                return;
            }
            // Without a credential id, the username and password stored on the scan server itself
            // are used.
            Credential savedCredential = scanServer.getCredentialId() == null
                    ? null
                    : getCredential(scanServer.getCredentialId());
            applyCloseCredentials(context, buildCredentialDto(savedCredential,
                    scanServer.getUsername(),
                    scanServer.getPassword()));
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * For a Linux agent on the same endpoint, uses the supplied credentials for closing when they
     * differ from the session's and are proven to have root access.
     */
    boolean useWorkingTestCredentials(AgentSessionContext context, CreateAgentRequest alternativeRequest) {
        HostInfo hostInfo = context.getHostInfo();
        // Only a Linux agent on the same endpoint whose supplied credential differs qualifies;
        // Windows agents go through useTestCredentialsWhenSavedOnesFail.
        if (alternativeRequest == null || alternativeRequest.getCredential() == null || hostInfo == null
                || !isRetainable(context) || isWindowsAgent(context)
                || !isSameEndpoint(context, alternativeRequest)
                || !isCredentialDifferent(context, alternativeRequest)) {
            return false;
        }
        try {
            CredentialDto credential = resolveCredential(alternativeRequest.getCredential());
            if (credential == null) {
                return false;
            }
            // The candidate copies the host, OS and the session's port, so only the credentials
            // differ from the live session.
            HostInfo candidate = new HostInfo()
                    .setHost(hostInfo.getHost())
                    .setSshPort(context.getPort())
                    .setOsType(hostInfo.getOsType())
                    .setUsername(credential.getUsername())
                    .setPassword(credential.getPassword())
                    .setPrivateKey(toPrivateKey(credential));
            // Credentials are applied only after a passing root test; a failed or errored test
            // leaves the session unchanged.
            if (!hasRootAccess(candidate)) {
                return false;
            }
            applyCloseCredentials(context, credential);
            return true;
        } catch (Throwable e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * For a Windows agent on the same endpoint, uses the supplied credentials for closing when they
     * log on over SMB and the saved credentials are definitely rejected.
     */
    boolean useTestCredentialsWhenSavedOnesFail(AgentSessionContext context, CreateAgentRequest alternativeRequest) {
        HostInfo hostInfo = context.getHostInfo();
        if (alternativeRequest == null || alternativeRequest.getCredential() == null || hostInfo == null
                || !isRetainable(context) || !isWindowsAgent(context)
                || !isSameEndpoint(context, alternativeRequest)
                || !isCredentialDifferent(context, alternativeRequest)) {
            return false;
        }
        try {
            CredentialDto credential = resolveCredential(alternativeRequest.getCredential());
            if (credential == null) {
                return false;
            }
            // The supplied credentials must log on, and the saved ones must be rejected on every attempt.
            AgentServiceConstants.REASON savedFailure = getSmbLogonFailure(hostInfo.getHost(), credential.getUsername(), credential.getPassword());
            // At this point hostInfo carries whatever refreshCloseCredentials applied, so
            // isSmbLogonRejected tests those credentials, not the supplied ones.
            if (savedFailure != null || !isSmbLogonRejected(hostInfo)) {
                return false;
            }
            applyCloseCredentials(context, credential);
            return true;
        } catch (Throwable e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Returns true only if every attempt fails with a definite rejection; an interrupted pause counts as not rejected.
     */
    boolean isSmbLogonRejected(HostInfo hostInfo) {
        // With 2 attempts, INVALID_CREDENTIAL then ACCESS_DENIED returns true. INVALID_CREDENTIAL
        // followed by a successful logon, or by GENERIC, returns false.
        for (int attempt = 0; attempt < SMB_LOGON_REJECTED_ATTEMPTS; attempt++) {
            // There is no pause before the first attempt.
            if (attempt > 0 && !pause(SMB_LOGON_RECHECK_MILLIS)) {
                return false;
            }
            AgentServiceConstants.REASON reason = getSmbLogonFailure(hostInfo.getHost(), hostInfo.getUsername(), hostInfo.getPassword());
            if (reason == null || !SMB_LOGON_REJECTED.contains(reason)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sleeps for the given time; returns false and restores the interrupt flag when interrupted.
     */
    boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    AgentServiceConstants.REASON getSmbLogonFailure(String host, String username, String password) {
        try {
            // checkPrerequisites serves as the logon test: returning normally counts as success.
            windowsAgentService.checkPrerequisites(new com.company.product.api.plugin.misc.Credential(List.of(host), username, password), null, null);
            return null;
        } catch (AgentServiceException e) {
            // Insufficient free space is not a logon failure.
            if (AgentServiceConstants.REASON.FREE_SPACE.equals(e.getReason())) {
                return null;
            }
            // A failure without a reason becomes GENERIC, which is not in SMB_LOGON_REJECTED, so
            // it never counts as a definite rejection.
            return e.getReason() == null ? AgentServiceConstants.REASON.GENERIC : e.getReason();
        } catch (Throwable e) {
            alerter.error(e);
            // Unexpected errors also map to GENERIC and so never count as a rejection.
            return AgentServiceConstants.REASON.GENERIC;
        }
    }

    /**
     * Checks that the supplied SSH account runs commands as UID 0.
     */
    boolean hasRootAccess(HostInfo hostInfo) {
        try {
            ExecuteCommandResponse response = linuxAgentService.runCommand(new AgentExecuteCommandRequest()
                    .setHostInfo(hostInfo)
                    .setScriptPath("[ \"$(id -u)\" = 0 ]")
                    .setOutputStream(new ByteArrayOutputStream())
                    .setReuseShellDetection(true));
            return response != null && !response.isFailed();
        } catch (Throwable e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Sets the credentials used to close the session and mirrors them into the agent's volatile object.
     */
    private void applyCloseCredentials(AgentSessionContext context, CredentialDto current) {
        HostInfo hostInfo = context.getHostInfo();
        char[] privateKey = toPrivateKey(current);
        // Arrays.equals treats two null keys as equal, so an unchanged password-only credential
        // skips both the in-memory and the volatile update.
        if (Objects.equals(hostInfo.getUsername(), current.getUsername()) &&
                Objects.equals(hostInfo.getPassword(), current.getPassword()) &&
                Arrays.equals(hostInfo.getPrivateKey(), privateKey)) {
            return;
        }
        hostInfo
                .setUsername(current.getUsername())
                .setPassword(current.getPassword())
                .setPrivateKey(privateKey);
        updateAgentVolatileCredentials(context, current.getUsername(), current.getPassword(), privateKey);
    }

    // Password credentials carry no private key.
    private static char[] toPrivateKey(CredentialDto credential) {
        // A credential with a null type is treated as password-only.
        boolean passwordOnly = credential.getType() == null ||
                ApiConstants.CREDENTIAL_TYPE.PASSWORD.equals(credential.getType()) ||
                ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD.equals(credential.getType());
        return passwordOnly || credential.getPrivateKey() == null ?
                null : credential.getPrivateKey().toCharArray();
    }

    private void updateAgentVolatileCredentials(AgentSessionContext context, String username, String password, char[] privateKey) {
        ReportObjectCreatedRequest ref = context.getAgentVolatileObject();
        // Sessions without a volatile record, or with another info type, get only the in-memory
        // HostInfo change.
        if (ref == null || !(ref.getObjectInfo() instanceof AgentVolatileObjectInfo)) {
            return;
        }
        try {
            // Works on a copy so the stored object info is changed only through the service.
            Gson gson = new Gson();
            AgentVolatileObjectInfo objectInfo = gson.fromJson(gson.toJson(ref.getObjectInfo()), AgentVolatileObjectInfo.class);
            objectInfo
                    .setUsername(username)
                    .setPassword(password)
                    .setSshPrivateKey(privateKey);
            // If this update fails, the error is logged and the HostInfo change made by the caller
            // stays in place.
            volatileObjectService.updateObjectInfo(ref, objectInfo);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * Forces a synchronous close of the agent session and logs any failure.
     */
    void closeAgentSessionQuietly(String agentSessionUuid, Long scanServerId) {
        try {
            // The close is forced and synchronous. ScanServerServiceException and any other error
            // are only logged.
            closeAgentSession(agentSessionUuid, true, false, scanServerId);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }


    /**
     * Closes an agent session. If there are no more scan server holders associated to it, removes the holder details from the registry.
     */
    public void closeAgentSession(String sessionUuid, boolean force, boolean async, Long scanServerId) throws ScanServerServiceException {
        // Agents of the default scan server are never closed here.
        if (isDefaultScanServer(scanServerId)) {
            return;
        }

        // Closing proceeds only when there is no holder or the holder is in UNINSTALL state;
        // otherwise the call returns and the holder is left as is.
        if (!canCloseAgent(scanServerId, sessionUuid)) {
            return;
        }
        // The closing set guards each session. If another thread is already closing this uuid, add
        // returns false and this call returns without closing or touching the holder.
        if (sessionUuid != null && !holderRegistry.getClosingAgentSessions().add(sessionUuid)) {
            return;
        }
        boolean closed = false;
        try {
            AgentSessionContext context = sessionUuid == null ? null : getAgentSessionContext(sessionUuid);
            if (context != null) {
                refreshCloseCredentials(scanServerId, context);
                if (holderRegistry.isShuttingDown()) {
                    // Skip the agent log download during shutdown.
                    context.setSkipAgentLogDownload(true);
                }
            }

            CloseRequest closeRequest = (CloseRequest) new CloseRequest()
                    .setSessionUuid(sessionUuid)
                    .setForce(force)
                    .setAsync(async);

            agentSessionCloseOperation.run(closeRequest);
            // Async closes and null sessions count as closed at once. A synchronous close counts
            // only if the context lookup now returns nothing.
            closed = async || sessionUuid == null || getAgentSessionContext(sessionUuid) == null;
        } catch (Throwable e) {
            // The wrapped exception propagates after the finally block has released the guard and
            // run holder cleanup with closed still false.
            throw new ScanServerServiceException(e);
        } finally {
            if (sessionUuid != null) {
                holderRegistry.getClosingAgentSessions().remove(sessionUuid);
            }
            // This runs on failure too, so a holder whose close was not confirmed keeps pointing
            // at the session.
            releaseHolderAfterClose(scanServerId, sessionUuid, closed);
        }
    }

    private void releaseHolderAfterClose(Long scanServerId, String sessionUuid, boolean closed) {
        synchronized (ScanServerHolderRegistry.LOCK) {
            ScanServerHolderDetail holderDetail = scanServerId == null || isDefaultScanServer(scanServerId) ?
                    null : getScanServerHolderDetail(scanServerId);
            String holderAgent = holderDetail == null ? null : holderDetail.getAgentSessionUuid();
            // A holder with a scan still in its session map is kept, as is one pointing at "s2"
            // while "s1" is closed. A holder with no scans whose uuid is null or equal goes on to
            // removal.
            if (holderDetail == null || !holderDetail.getSessionDetailMap().isEmpty() ||
                    (holderAgent != null && !holderAgent.equals(sessionUuid))) {
                // Do not remove a holder that is still used, or one that belongs to another agent session
                return;
            }
            if (!closed) {
                // The session may still be alive, so keep the holder pointing at it.
                alerter.l7warn("services.scanserver.agent.close.unconfirmed", new Object[]{scanServerId, sessionUuid});
                // The uuid is written back so the holder tracks the possibly live session even if
                // its uuid had been null.
                holderDetail.setAgentSessionUuid(sessionUuid);
                return;
            }
            // NONE is set before removal, so any code still holding this detail sees that no agent
            // is attached.
            holderDetail.setAgentState(ScanServerHolderDetail.AGENT_STATE.NONE);
            removeScanServerHolderDetail(scanServerId);
        }
    }

    private boolean canCloseAgent(Long scanServerId, String sessionUuid) {
        synchronized (ScanServerHolderRegistry.LOCK) {
            if (scanServerId == null) {
                // A call without a scan server id is always allowed.
                return true;
            }
            if (sessionUuid == null) {
                // With a scan server id but no session uuid, nothing is closed.
                return false;
            }
            ScanServerHolderDetail holderDetail = getScanServerHolderDetail(scanServerId);
            return holderDetail == null || ScanServerHolderDetail.AGENT_STATE.UNINSTALL.equals(holderDetail.getAgentState());
        }
    }

}
