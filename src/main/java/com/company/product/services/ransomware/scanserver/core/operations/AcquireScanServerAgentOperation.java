/*
 * Hands out the agent session a scan server's holder should use, either by reusing one already
 * published or by calling the supplied creator. Holder state lives in ScanServerHolderDetail
 * objects that are read and written only inside ScanServerHolderRegistry.LOCK. The slow checks
 * (TCP connect, transporter probe, remote mount count) run outside the lock against a snapshot. A
 * session left in the install state must pass the reuse checks in a fixed order, cheapest first.
 * If it fails, CloseScanServerAgentOperation closes it before a new session is created and
 * published. The retention helpers combine the idle-timeout setting, tenancy mode and licensing.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.authentication.runas.closures.ClosureRunner;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Decides whether an active scan-server agent can be reused or must be created.
 * Retention applies only when an idle timeout is configured, multitenancy is off and malware detection is licensed.
 */
@Component("AcquireScanServerAgentOperation")
public class AcquireScanServerAgentOperation extends AbstractScanServerOperation {

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Closes a session that fails the reuse checks and reports whether it is really gone.
     */
    @Autowired
    private CloseScanServerAgentOperation closeOperation;

    /**
     * Returns the holder's published agent session. A session still in the install state is reused only when
     * it passes the safety checks; otherwise it is closed and confirmed gone before a new one is created.
     */
    public String acquireAgentSession(Long scanServerId, CreateAgentRequest createAgentRequest, ScanServerService.AgentSessionCreator creator) throws Exception {
        // A null id or the default scan server has no holder to share, so every such call gets a
        // fresh session and nothing is published.
        if (scanServerId == null || isDefaultScanServer(scanServerId)) {
            return creator.create();
        }

        String stale = null;
        boolean establishing = false;
        ScanServerHolderDetail holderDetail;
        // Only a snapshot is taken under the lock, because the reuse checks below do network I/O
        // and must not hold it.
        synchronized (ScanServerHolderRegistry.LOCK) {
            holderDetail = getScanServerHolderDetail(scanServerId);
            if (holderDetail != null) {
                stale = holderDetail.getAgentSessionUuid();
                establishing = ScanServerHolderDetail.AGENT_STATE.INSTALL.equals(holderDetail.getAgentState());
            }
        }
        // Without a holder there is nowhere to record the session, so it is created but never
        // published.
        if (holderDetail == null) {
            return creator.create();
        }
        // A session whose holder is not in the install state is returned without any checks. For
        // example, state COMPLETE with uuid "s1" returns "s1".
        if (stale != null && !establishing) {
            return stale;
        }

        // A null stale value means the holder has no session yet, so control falls through to
        // create one.
        if (stale != null) {
            String reuseFailure = getReuseFailure(stale, createAgentRequest);
            if (reuseFailure == null) {
                // Publishing switches the state to COMPLETE, so later callers take the fast return
                // above.
                publishAgentSession(scanServerId, holderDetail, stale);
                alerter.l7info("services.scanserver.agent.reused", new Object[]{scanServerId, stale});
                return stale;
            }

            alerter.l7info("services.scanserver.agent.reuse.invalid", new Object[]{scanServerId, stale, reuseFailure});
            // The close is forced. If it cannot be confirmed, the holder is flagged so its agent
            // is closed once the last scan releases it, and no new session is created for this
            // call.
            if (!closeOperation.closeAndConfirm(scanServerId, stale, true)) {
                markCloseOnRelease(scanServerId);
                throw new ScanServerServiceException(Lang.get("services.scanserver.agent.close.unconfirmed", new Object[]{scanServerId, stale}));
            }
            synchronized (ScanServerHolderRegistry.LOCK) {
                // The uuid is cleared only if the holder still points at the closed session, since
                // another thread may have published a different one meanwhile.
                if (stale.equals(holderDetail.getAgentSessionUuid())) {
                    holderDetail.setAgentSessionUuid(null);
                }
            }
        }

        // The new session is returned to the caller even when publishing is skipped because the
        // holder was replaced.
        String newlyCreated = creator.create();
        publishAgentSession(scanServerId, holderDetail, newlyCreated);
        return newlyCreated;
    }

    /**
     * Publishes a created agent session to the holder if the holder is still current.
     */
    void publishAgentSession(Long scanServerId, ScanServerHolderDetail holderDetail, String sessionUuid) {
        synchronized (ScanServerHolderRegistry.LOCK) {
            // This is an identity check, not equals: if the holder was removed or replaced while
            // the session was being created, the current holder is left untouched.
            if (getScanServerHolderDetail(scanServerId) == holderDetail) {
                holderDetail.setAgentSessionUuid(sessionUuid).setAgentState(ScanServerHolderDetail.AGENT_STATE.COMPLETE);
            }
        }
    }

    /**
     * Marks a holder whose agent must be closed after its last scan releases the holder.
     */
    public void markCloseOnRelease(Long scanServerId) {
        synchronized (ScanServerHolderRegistry.LOCK) {
            // A holder that is already gone is ignored silently.
            ScanServerHolderDetail holderDetail = getScanServerHolderDetail(scanServerId);
            if (holderDetail != null) {
                holderDetail.setCloseOnRelease(true);
            }
        }
    }

    /**
     * Returns null when reuse is safe, otherwise the label of the first failed safety check.
     */
    String getReuseFailure(String sessionUuid, CreateAgentRequest createAgentRequest) {
        // Checks stop at the first failure, and the local context checks come before the three
        // remote ones. For example, a closed session returns "SESSION_CLOSED" without opening any
        // connection.
        AgentSessionContext context = getAgentSessionContext(sessionUuid);
        if (context == null || !AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE.equals(context.getState())) {
            return "SESSION_CLOSED";
        }
        if (!isRetainable(context)) {
            return "NOT_RETAINABLE";
        }
        // With a null request, the endpoint and credential checks are skipped and only the session
        // and host checks apply.
        if (createAgentRequest != null && !isSameEndpoint(context, createAgentRequest)) {
            return "ENDPOINT_CHANGED";
        }
        if (createAgentRequest != null && isCredentialDifferent(context, createAgentRequest)) {
            return "CREDENTIAL_CHANGED";
        }

        // A null hostInfo fails the port check, because the resulting exception is caught and
        // turned into false.
        HostInfo hostInfo = context.getHostInfo();
        if (!isAgentPortOpen(hostInfo)) {
            return "AGENT_PORT_CLOSED";
        }
        if (!isAgentResponding(hostInfo)) {
            return "AGENT_NOT_RESPONDING";
        }
        if (!hasNoLeftoverMounts(hostInfo)) {
            return "DISKS_LEFT_MOUNTED";
        }
        return null;
    }

    /**
     * Checks that the agent TCP port accepts a connection within 5 seconds.
     */
    boolean isAgentPortOpen(HostInfo hostInfo) {
        try (Socket socket = new Socket()) {
            // Any failure returns false, including an unknown host, a refused connection, a
            // timeout or a null host or port.
            socket.connect(new InetSocketAddress(hostInfo.getHost(), hostInfo.getPort().intValue()), ScanServerServiceConstants.AGENT_PORT_CONNECT_TIMEOUT_MS);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Probes the agent's transporter on a virtual thread under the caller's tenant, waiting at most 15 seconds.
     * The result distinguishes a responsive agent from a port that is merely open.
     */
    boolean isAgentResponding(HostInfo hostInfo) {
        // The tenant is read on the calling thread so the new virtual thread can run the probe
        // under it. A null id runs the probe without switching tenant.
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Thread.ofVirtual().name("scan-agent-probe").start(() -> {
            try {
                if (tid == null) {
                    result.complete(probeAgent(hostInfo));
                } else {
                    ClosureRunner.runAsNoException(() -> result.complete(probeAgent(hostInfo)), tid);
                }
            } catch (Throwable e) {
                alerter.error(e);
            } finally {
                // complete is a no-op once a value is set. So this only supplies false when the
                // probe threw or never completed the future, which lets the waiter below return at
                // once instead of waiting out the timeout.
                result.complete(false);
            }
        });
        try {
            // On timeout the probe thread keeps running but its late result is ignored; the
            // TimeoutException lands in the catch below as false.
            return result.get(ScanServerServiceConstants.AGENT_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Runs a quick transporter probe against the agent host; any error counts as unavailable.
     */
    private boolean probeAgent(HostInfo hostInfo) {
        try {
            // Uses the quick-detection read and write timeouts with no retries, so one probe is a
            // single attempt.
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(
                    RtsUtils.createTransporterHostInfo(hostInfo),
                    ProbeTransporterRequest.builder()
                            .timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                            .writeTimeoutInMilliseconds(ProbeTransporterRequest.WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                            .retries(0));
            return response != null && response.isAvailable();
        } catch (Throwable e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Counts the active iSCSI sessions to the product's targets in WMI on Windows, or the agent's mounts on Linux.
     * Only an explicit count of zero means no leftover mounts.
     */
    boolean hasNoLeftoverMounts(HostInfo hostInfo) {
        if (hostInfo == null) {
            return false;
        }
        // Any OS type other than WINDOWS, including null, gets the Linux command and the Linux
        // agent service.
        boolean isWindows = HostInfo.OS_TYPE.WINDOWS.equals(hostInfo.getOsType());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Windows counts iSCSI initiator sessions whose target name matches the product
            // prefix, and Linux counts /proc/mounts lines under the agent's mount directory. Both
            // print one bhmounts=<n> line. On Linux, grep -c exits 1 when the count is 0, so rc<=1
            // still prints, while rc 2 (read error) prints nothing and the check fails.
            AgentExecuteCommandRequest request = new AgentExecuteCommandRequest()
                    .setHostInfo(hostInfo)
                    .setScriptPath(isWindows
                            ? "powershell -NoProfile -NonInteractive -ExecutionPolicy Bypass -Command \"$ErrorActionPreference='Stop';$n=0;foreach($s in @(Get-WmiObject -Namespace root\\WMI -Class MSiSCSIInitiator_SessionClass)){if([string]$s.TargetName -like 'iqn.2011-09.example.acmevendor:*'){$n++}};'bhmounts='+$n\""
                            : "if n=$(grep -c \" /opt/acmevendor/agent/bh-mount/\" /proc/mounts); then rc=0; else rc=$?; fi; [ $rc -le 1 ] && echo \"bhmounts=$n\"")
                    .setOutputStream(out)
                    .setTimeout(1)
                    .setDisableDelayedExpansion(isWindows)
                    .setReuseShellDetection(true);
            ExecuteCommandResponse response = (isWindows ? windowsAgentService : linuxAgentService).runCommand(request);

            // Any execution failure or missing marker must fail closed.
            if (response == null || response.isFailed()) {
                return false;
            }
        } catch (Throwable e) {
            alerter.error(e);
            return false;
        }
        // The first marker line decides. "bhmounts=0" gives true, "bhmounts=3" gives false, and
        // output without a marker, such as only an error message, gives false.
        for (String line : out.toString(StandardCharsets.UTF_8).split("\\r?\\n")) {
            String value = line.trim();
            if (value.startsWith("bhmounts=")) {
                return "0".equals(value.substring("bhmounts=".length()));
            }
        }
        return false;
    }

    /**
     * Returns true when retention can be enabled. Every subcheck fails closed.
     */
    boolean isAgentRetentionEnabled() {
        // Retention is off while the registry is shutting down, before any setting or license is
        // read.
        if (holderRegistry.isShuttingDown()) {
            return false;
        }
        // A timeout of 0 disables retention; getAgentIdleTimeoutMinutes also returns 0 in
        // multitenancy mode.
        if (getAgentIdleTimeoutMinutes() <= 0 || MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return false;
        }
        // A failing license check disables retention.
        try {
            return licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
        } catch (Throwable e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Reads the live idle-timeout setting. An unavailable setting uses 60 minutes.
     */
    int getAgentIdleTimeoutMinutes() {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return 0;
        }
        try {
            // Negative values clamp to 0, so "-5" gives 0 and retention is off. A missing or
            // non-numeric value such as "abc" throws and falls back to the default.
            return Math.max(0, Integer.parseInt(settingsService.getValue("system.ransomware.scan.server.agent.idle.timeout.minutes")));
        } catch (Throwable e) {
            return ScanServerServiceConstants.DEFAULT_AGENT_IDLE_TIMEOUT_MINUTES;
        }
    }
}
