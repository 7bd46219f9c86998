/*
 * Installs a Windows, Linux or AIX agent on a target host, or reuses an already registered
 * transporter host, and records the resulting connection details in an AgentSessionContext.
 * openAgentSession either installs through installAgentToHost, which picks an OS-specific
 * installer or detectAndInstallAgent, or builds a HostInfo from an existing transporter; it then
 * marks the context ACTIVE under the context lock. closeAgentSession undoes this: it removes or
 * reverts the agent and then destroys any protective snapshot. Agent failures pass through
 * repackAndThrow, which turns them into RtsItemRecoveryServiceException carrying a REASON code
 * that detectAndInstallAgent uses to decide whether another OS is worth trying.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceConstants.REASON;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.snapshot.SnapshotService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.HashUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring service whose alerter, gr, volatileObjectService, getCredential and unlockResources are
 * inherited from CommonSessionService rather than declared here. Each session is expected to be
 * opened with openAgentSession and later closed with closeAgentSession on the same context.
 */
@Service
public class AgentSessionService extends CommonSessionService {

    /**
     * One AgentService bean per target OS, selected by qualifier; the code chooses among the three
     * by the context's Windows flag or OS type, never by inspecting the service itself.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    @Qualifier("AixAgentService")
    private AgentService aixAgentService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    protected FileRecoveryService fileRecoveryService;

    /**
     * Name given to the TransporterHost that installAgentToHost builds when the context has none
     * yet.
     */
    private final String VM_AGENT_NAME_DEFAULT = "vm agent";

    // These reasons cannot be explained as generic/incompatible OS but also indicate that it was actually the right type of agent.
    private static final Set<REASON> CONCLUSIVE_REASONS = EnumSet.of(REASON.ISCSI_NOT_RUN, REASON.ISCSI_NOT_INSTALLED, REASON.ISCSID_PERM_REQUIRED,
                                                                     REASON.ISCSIADM_PERM_REQUIRED, REASON.USER_NOT_SUDO, REASON.SUDO_NOT_INSTALLED,
                                                                     REASON.PAM_REQUIRED, REASON.SELINUX_ENABLED, REASON.FIREWALLD_ENABLED,
                                                                     REASON.PARTED_NOT_INSTALLED, REASON.PARTED_PERM_REQUIRED,
                                                                     REASON.FDISK_NOT_INSTALLED, REASON.FDISK_PERM_REQUIRED, REASON.PASSWORD_EXPIRED,
                                                                     REASON.ALREADY_EXISTS, REASON.AGENT_EXISTS_BHSVC_ID_NOT_EXISTS, REASON.FREE_SPACE);

    /**
     * Returns after it ensures that agent was installed to machine and it is operational.
     * Please ensure to caller of this method to invoke #closeAgentSession(AgentSessionContext)
     * at it end of processing.
     *
     * @param context
     * @throws RtsItemRecoveryServiceException
     */
    public void openAgentSession(@NN AgentSessionContext context) throws RtsItemRecoveryServiceException, AgentServiceException {

        // Outside production mode no agent is touched: the context becomes ACTIVE with a stub
        // Windows HostInfo built from the context's IP and credential, and closeAgentSession skips
        // all cleanup to match.
        if (!VersionService.isProductionMode()) {
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
            context.setHostInfo(new HostInfo(context.getIpAddress(), context.getCredential().getUsername(), context.getCredential().getPassword(), HostInfo.OS_TYPE.WINDOWS));
            return;
        }

        // Only PASSWORD, PRIVATE_KEY and MASTER_PASSWORD pass; any other type throws
        // FeatureNotSupportedException before any credential or host work starts.
        assertSupportedCredentialType(context.getCredential().getType());
        StopListener stopListener = null;

        // The proxy info copied from the context here may later be replaced by
        // handleProxyTransporter when the target VM supplies its own proxy transporter.
        Credential credential = getCredential(context);
        credential.setTransporterHostProxyInfo(context.getTransporterHostProxyInfo() != null ? context.getTransporterHostProxyInfo().toTransporterHostProxyInfo() : null);
        // A null transporter VID means no agent exists yet, so a new one is installed and later
        // removed on close; a non-null VID reuses that host, and uninstallAgent then leaves it in
        // place.
        if (context.getTransporterVid() == null) {
            alerter.l7info("services.agent.session.start.new", context.getUuid(), credential.getUsername());
            installNewAgentOnHost(context, stopListener, credential);
        } else {
            alerter.l7info("services.agent.session.start.existing", context.getUuid(), credential.getUsername());
            // Prerequisites for an existing agent are checked only when requested and a username
            // is present. The Windows check gets no port, while AIX and Linux get the context
            // port.
            if (context.isCheckPrerequisites() && context.getCredential().getUsername() != null) {
                try {
                    if (context.isWindows()) {
                        windowsAgentService.checkPrerequisites(credential, null, stopListener);
                    } else if (PhysicalConstants.OS_TYPE.AIX.equals(context.getOsType())) {
                        aixAgentService.checkPrerequisites(credential, context.getPort(), stopListener);
                    } else {
                        linuxAgentService.checkPrerequisites(credential, context.getPort(), stopListener);
                    }
                } catch (AgentServiceException ex) {
                    // repackAndThrow ends every path with a throw, so the next statement is not
                    // reached. Exceptions thrown from this catch block are not caught by the
                    // Throwable catch below, so their REASON codes reach the caller unwrapped.
                    repackAndThrow(ex, credential, context.getPort(), context.isWindows());

                    throw new FeatureNotSupportedException();
                } catch (Throwable th) {
                    // Any other failure of the prerequisite check, including runtime errors, is
                    // wrapped so the caller sees a single checked exception type.
                    throw new RtsItemRecoveryServiceException(th);
                }
            }
            useExistingAgentOnHost(context, credential);
        }
    }

    /**
     * On success the context ends ACTIVE with HostInfo and TransporterHost set. On any failure it
     * is marked CLOSED, whatever part of the agent was installed is removed with
     * ignoreRemoveReport set to true, and the cause is wrapped in RtsItemRecoveryServiceException.
     */
    private void installNewAgentOnHost(@NN AgentSessionContext context,
                                       StopListener stopListener,
                                       Credential credential) throws RtsItemRecoveryServiceException {
        // Install a new agent on the host
        try {
            installAgentToHost(context, credential, stopListener);

            // The agent is registered for object monitoring only when the install does not already
            // clean up after its own failures. The stored request is what markAgentObsolete later
            // reports.
            if (!context.isRunCleanupOnFailures()) {
                createAgentVolatileObject(context);
            }

            // State changes are made under the context's LOCK object so other threads reading the
            // state see a consistent value.
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
            }

        } catch (Throwable th) {
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            }
            // uninstallAgent returns at once if no HostInfo was stored, for example when the
            // install itself failed, so this call is harmless when nothing is on the host.
            uninstallAgent(context, true);
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * The existing host is looked up by VID. If it has been deleted from inventory, the
     * TransporterHost already held by the context is used instead; if neither exists, an error is
     * logged and the method returns without changing the session state or HostInfo.
     */
    private void useExistingAgentOnHost(@NN AgentSessionContext context, Credential credential) {
        TransporterHost th;
        try {
            th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (ItemNoLongerExistsException e) {
            th = context.getTransporterHost();
        }

        if (th == null) {
            alerter.l7error(
                    Lang.get("services.inventory.cannot.find", context.getTransporterVid())
            );
            return;
        }

        Integer sshPort = null;

        // For a Linux transporter reached with a username and deployed to a physical machine, the
        // SSH port comes from that machine's discovery item, reattached to the current session
        // through gr.
        if (th.isLinuxTransporter() && context.getCredential().getUsername() != null && th.getPhysicalDeploymentInfo() != null) {
            PhysicalDiscoveryItem di = gr.reattach(th.getPhysicalDeploymentInfo().getPhysicalMachine().getDiscoveryItem());
            sshPort = di.getSshPort();
        }

        // Fallback order for the SSH port is discovery item, then context port, then 22. For
        // example, a Windows transporter with no context port ends with sshPort 22.
        if (sshPort == null) {
            sshPort = context.getPort() != null ? context.getPort() : 22;
        }

        TransporterHostProxyInfoDto transporterHostProxyInfoDto = context.getTransporterHostProxyInfo() != null
                ? context.getTransporterHostProxyInfo().toTransporterHostProxyInfoDto()
                : null;

        // Force using this host to perform FLR, skip installation
        final HostInfo hostInfo = new HostInfo()
                .setHost(th.getHost())
                .setOsType(th.isLinuxTransporter() || PhysicalConstants.OS_TYPE.LINUX.equals(context.getOsType()) ? HostInfo.OS_TYPE.LINUX
                           : (th.isAixTransporter() || PhysicalConstants.OS_TYPE.AIX.equals(context.getOsType()) ? HostInfo.OS_TYPE.AIX : HostInfo.OS_TYPE.WINDOWS))
                .setFingerprint(th.getRuntimeInfo().getFingerprintInBytes())
                .setKey(th.getRuntimeInfo().getKeyInBytes())
                .setUsername(credential.getUsername())
                .setPassword(credential.getPassword())
                .setPort(th.getPort())
                .setSshPort(sshPort)
                .setPrivateKey(credential.getPrivateKey())
                .setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);

        // State and HostInfo are set in one locked block, so a reader holding the lock never sees
        // ACTIVE without the HostInfo.
        synchronized (context.getLOCK()) {
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
            context.setHostInfo(hostInfo);
        }
    }

    public void closeAgentSession(@NN AgentSessionContext context) {

        // Mirrors the non-production shortcut in openAgentSession, where nothing was installed.
        if (!VersionService.isProductionMode()) {
            return;
        }

        // Uninstall must come before destroySnapshot, because a Windows uninstall may revert to
        // the snapshot through its id, and destroySnapshot clears that id.
        uninstallAgent(context, false);

        destroySnapshot(context);
    }

    /**
     * Runs only when a protective snapshot id was recorded and the VM still exists in inventory.
     * Clearing the id afterwards turns a repeated call into a no-op, and any failure is only
     * logged so closing always continues.
     */
    private void destroySnapshot(AgentSessionContext context) {
        try {
            String snapshotId = context.getSnapshotId();
            if (null != snapshotId) {
                final VirtualMachine vm = InventoryUtils.get(gr, context.getVid());
                if (null != vm) {
                    snapshotService.destroySnapshot(vm, snapshotId);
                    context.setSnapshotId(null);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private void uninstallAgent(AgentSessionContext context, boolean ignoreRemoveReport) {
        HostInfo hostInfo = context.getHostInfo();
        // Nothing is removed when no agent was recorded or when the session reused an existing
        // transporter host; such hosts keep their agent.
        if (Objects.isNull(hostInfo) || context.getTransporterVid() != null) {
            return;
        }
        Throwable error = null;
        try {
            // For Windows, reverting the protective snapshot replaces the agent cleanup entirely.
            // Otherwise a shutdown-only cleanup runs when log download is skipped, and a full
            // cleanup otherwise. Linux gets log download unless skipped; AIX cleanup takes no
            // options.
            if (context.isWindows()) {
                if (context.isRevertSnapshot()) {
                    revertToSnapshot(context);
                } else if (context.isSkipAgentLogDownload()) {
                    windowsAgentService.cleanupForShutdown(hostInfo);
                } else {
                    windowsAgentService.cleanup(hostInfo, true, context.isFastServicePolling());
                }
            } else if (PhysicalConstants.OS_TYPE.AIX.equals(context.getOsType())) {
                aixAgentService.cleanup(hostInfo);
            } else {
                linuxAgentService.cleanup(hostInfo, !context.isSkipAgentLogDownload());
            }
        } catch (Throwable th) {
            alerter.error(th);
            error = th;
        } finally {
            // HostInfo is cleared even when cleanup fails, so a second uninstallAgent call on the
            // same context returns at the guard above.
            context.setHostInfo(null);
        }

        // This path is used after a failed open. The agent is dropped from monitoring only if
        // cleanup failed and a monitoring record was created. Removal is not reported, and
        // unlockResources is not called here.
        if (ignoreRemoveReport) {
            // if this machine is not pingable the error will not be null so just remove agent from object monitoring
            if (Objects.nonNull(error) && context.getAgentVolatileObject() != null) {
                markAgentObsolete(context);
            }

            return;
        }

        try {
            // if this machine is not pingable the error will not be null so just remove agent from object monitoring
            if (Objects.nonNull(error)) {
                // Rethrowing the cleanup error sends it to the catch below, so a failed cleanup
                // marks the agent obsolete instead of reporting it removed.
                throw error;
            }

            // Removal is reported under the context UUID, the same identifier
            // createAgentVolatileObject used when registering the agent.
            ReportObjectRemovedRequest request = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectType(ResourceConstants.TYPE.AGENT)
                    .setObjectIdentifier(context.getUuid());

            volatileObjectService.reportRemoval(request);
        } catch (Throwable th) {
            markAgentObsolete(context);
            getAlerter().error(th);
        } finally {
            // On the normal close path, resources are unlocked whether the removal report
            // succeeded or failed.
            unlockResources(context);
        }
    }

    private void markAgentObsolete(AgentSessionContext context) {
        // The object passed here is the ReportObjectCreatedRequest that createAgentVolatileObject
        // stored in the context. A failure to mark it obsolete is logged and not rethrown.
        MarkObsoleteRequest request = new MarkObsoleteRequest().setObjects(Collections.singletonList(context.getAgentVolatileObject()));

        try {
            volatileObjectService.markObsolete(request);
        } catch (VolatileObjectServiceException ex) {
            getAlerter().error(ex);
        }
    }

    /**
     * Start and finish are logged even when there is no snapshot id or the VM is gone. Exceptions
     * are only logged, so closing continues.
     */
    private void revertToSnapshot(AgentSessionContext context) {
        try {
            final String snapshotId = context.getSnapshotId();

            alerter.l7info("services.agent.revert.snapshot.start", snapshotId, context.getUuid());

            if (null != snapshotId) {
                final VirtualMachine vm = InventoryUtils.get(gr, context.getVid());
                if (null != vm) {
                    this.snapshotService.revertToSnapshot(vm, snapshotId);
                    // The VM is powered on again only if it was ON when createSnapshot recorded
                    // the snapshot, restoring that earlier power state.
                    if (context.isSnapshotPowerOn()) {
                        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, true));
                    }
                }
            }

            alerter.l7info("services.agent.revert.snapshot.finish", snapshotId, context.getUuid());
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private void installAgentToHost(AgentSessionContext context, Credential credential, StopListener stopListener) throws RtsItemRecoveryServiceException, AgentServiceException {

        // Any connection type other than IP, including a null one, counts as virtual. Only a
        // virtual connection with a known VM lets the VM's reported OS choose the installer
        // directly.
        boolean virtualConnection = AgentSessionContext.CONNECTION_TYPE.IP.equals(context.getConnectionType()) ? false : true;
        VirtualMachine vm = null;

        if (context.getVid() != null) {
            vm = InventoryUtils.getExisting(gr, context.getVid());
            // May replace the credential's proxy info with the VM's own proxy transporter before
            // any install request is built.
            handleProxyTransporter(vm, credential);
        }

        HostInfo hostInfo = null;
        if (virtualConnection && vm != null) {
            VirtualMachine.OS_TYPE osType = vm.getOsType();
            // The Windows flag is set before installing because uninstallAgent and the RuntimeInfo
            // below branch on it. A known OS type installs with retries enabled; any other OS type
            // falls back to detection, which skips retries.
            context.setWindows(VirtualMachine.OS_TYPE.WINDOWS.equals(osType));
            switch (osType) {
                case WINDOWS:
                    hostInfo = installWindowsAgent(credential, context, stopListener, false);
                    break;
                case LINUX:
                    hostInfo = installLinuxAgent(credential, context, stopListener, false);
                    break;
                case AIX:
                    hostInfo = installAixAgent(credential, context, stopListener, false);
                    break;
                default:
                	hostInfo = detectAndInstallAgent(credential, context, stopListener);
            }
            context.setHostInfo(hostInfo);
        } else {
            hostInfo = detectAndInstallAgent(credential, context, stopListener);
            context.setHostInfo(hostInfo);
        }

        // A default TransporterHost is built only if the context does not already carry one. Its
        // port falls back to 9445 when the install reported none, data ports use the fixed range
        // 9448 to 10000, and the key and fingerprint bytes are stored as hex strings.
        if (context.getTransporterHost() == null) {
            RuntimeInfo ri = new RuntimeInfo()
                    .setKey(DeployUtils.encodeHex(hostInfo.getKey()))
                    .setFingerprint(HashUtils.byteToHex(hostInfo.getFingerprint()))
                    .setOs(context.isWindows() ? "WINDOWS" : "LINUX");

            TransporterHost th = new TransporterHost()
                    .setName(VM_AGENT_NAME_DEFAULT)
                    .setHost(hostInfo.getHost())
                    .setPort(hostInfo.getPort() != null ? hostInfo.getPort() : 9445)
                    .setDataPortRangeStart(9448) // use fixed ports
                    .setDataPortRangeEnd(10000) // use fixed ports
                    .setLoadFactor(6)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setIsProxyTransporter(false)
                    .setRuntimeInfo(ri);
            context.setTransporterHost(th);
        }
    }

    /**
     * Linux and AIX requests leave the prerequisite flag at the request default and pass the
     * context port. The Windows request below sets it to true, which is what makes installAgent
     * check prerequisites and take the protective snapshot.
     */
    private HostInfo installLinuxAgent(Credential credential, AgentSessionContext context, StopListener stopListener, boolean skipRetries) throws AgentServiceException, RtsItemRecoveryServiceException {
        AgentInstallRequest request = new AgentInstallRequest()
                .setCredential(credential)
                .setStopListener(stopListener)
                .setPort(context.getPort())
                .setSkipRetries(skipRetries)
                .setUseCheckService(context.isCheckService())
                .setRunCleanupOnFailures(context.isRunCleanupOnFailures())
                .setContext(context);

        return installAgent(linuxAgentService, context, request);
    }

    private HostInfo installAixAgent(Credential credential, AgentSessionContext context, StopListener stopListener, boolean skipRetries) throws AgentServiceException, RtsItemRecoveryServiceException {
        AgentInstallRequest request = new AgentInstallRequest()
                .setCredential(credential)
                .setStopListener(stopListener)
                .setPort(context.getPort())
                .setSkipRetries(skipRetries)
                .setUseCheckService(context.isCheckService())
                .setRunCleanupOnFailures(context.isRunCleanupOnFailures())
                .setContext(context);

        return installAgent(aixAgentService, context, request);
    }

    private HostInfo installWindowsAgent(Credential credential, AgentSessionContext context, StopListener stopListener, boolean skipRetries) throws AgentServiceException, RtsItemRecoveryServiceException {
        AgentInstallRequest request = new AgentInstallRequest()
                .setCredential(credential)
                .setStopListener(stopListener)
                .setPort(context.getPort())
                .setCheckPrerequisites(true)
                .setSkipRetries(skipRetries)
                .setUseCheckService(context.isCheckService())
                .setRunCleanupOnFailures(context.isRunCleanupOnFailures())
                .setContext(context);
        return installAgent(windowsAgentService, context, request);
    }

    /**
     * Prerequisites are checked before install, and a protective snapshot is taken only after they
     * pass. The application type sent to the agent is NONE when the context has none.
     */
    private HostInfo installAgent(AgentService agentService, AgentSessionContext context, AgentInstallRequest request) throws RtsItemRecoveryServiceException, AgentServiceException {
        try {
            StopListener stopListener = null;

            // check prerequisites when requested
            if (request.isCheckPrerequisites()) {
                agentService.checkPrerequisites(request.getCredential(), request.getPort(), stopListener);

                // create protective snapshot once prerequisites pass
                if (context.isCreateSnapshot()) {
                    createSnapshot(context);
                }
            }

            request.setAppType(context.getApplicationType() == null ? FlrConstants.APP_TYPE.NONE.name() : context.getApplicationType().name());
            return agentService.install(request);
        } catch (AgentServiceException ex) {
            // The Windows agent is recognised by identity with the injected Windows bean, which
            // tells repackAndThrow to leave the port out of the error text. Exceptions thrown here
            // bypass the Throwable catch and keep their REASON code.
            repackAndThrow(ex, request.getCredential(), request.getPort(), agentService == windowsAgentService);
            throw new FeatureNotSupportedException();
        } catch (Throwable th) {
            // Wrapping here means detectAndInstallAgent sees a null code for such failures and
            // treats them as non-conclusive.
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * Snapshot failures never stop the install. The id and the current power state are stored only
     * on success, so without a recorded id both revertToSnapshot and destroySnapshot do nothing.
     */
    private void createSnapshot(AgentSessionContext context) {
        try {
            final VirtualMachine vm = InventoryUtils.get(gr, context.getVid());
            if (null != vm) {
                final DoVmSnapshotActionResponse resp = this.snapshotService.createSnapshot(vm);
                if (resp.isFailed()) {
                    alerter.l7error("services.agent.cannot.create.protective.snapshot", context.getUuid());
                } else {
                    context.setSnapshotId(resp.getSnapshotId());
                    context.setSnapshotPowerOn(vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON);
                }
            } else {
                alerter.l7warn("services.agent.vm.not.found", context.getUuid());
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Set windows/linux using the detected OS, create snapshot for windows if required and return on first successful install.
     *
     * @param credential The credentials for an agent install
     * @param context    The RTS session context
     * @param stopListener The stop listener
     * @return The host info for the installed agent
     * @throws RtsItemRecoveryServiceException
     */
    public HostInfo detectAndInstallAgent(Credential credential, AgentSessionContext context, StopListener stopListener) throws RtsItemRecoveryServiceException {

        // Tries Windows, then Linux, then AIX, each with retries skipped. windowsFailure,
        // linuxFailure and aixFailure keep the failure of each attempt.
        HostInfo hostInfo = null;
        // Each failure is kept only when it may be shown to the user. Linux and AIX failures are
        // dropped for a Windows source, so for such a source the Windows failure is what gets
        // reported.
        Exception windowsFailure = null;
        Exception linuxFailure = null;
        Exception aixFailure = null;
        boolean isSourceWindows = context.isSourceWindows();
        boolean tryInstallAgentLinux = context.isTryInstallAgentLinux();

        // Try to install windows agent first
        try {
            // A successful Windows install skips both Unix attempts, because each later attempt
            // runs only while hostInfo is still null.
            hostInfo = installWindowsAgent(credential, context, stopListener, true);
            if (Objects.nonNull(hostInfo)) {
                context.setWindows(true);
            }
        } catch (RtsItemRecoveryServiceException ex) {
            // These codes show the Windows agent was the right type, so they are rethrown at once
            // and no Unix install is tried. INVALID_CREDENTIAL stops the attempts only for a
            // Windows source. Other failures are kept in windowsFailure.
            if (Objects.nonNull(ex.getCode())) {
                switch (ex.getCode()) {
                    case MSISCSI_NOT_INSTALLED:
                    case MSISCSI_NOT_RUN:
                    case MSISCSI_DETECTION_ERROR:
                    case NET_NOT_FOUND:
                    case NET_DETECTION_ERROR:
                    case USER_NOT_ADMIN:
                    case FIREWALL_ENABLED:
                    case POWERSHELL_2_REQUIRED:
                    case NET_ACCESS_DENIED:
                    case LOGON_TYPE_NOT_GRANTED:
                    case WINDOWS_ERROR_1330:
                    case MSADWS_DETECTION_ERROR:
                    case ALREADY_EXISTS:
                    case ACCESS_DENIED:
                    case UNSUPPORTED_OS:
                    case FREE_SPACE:
                        // Not installing Windows agent must be reported to user by reason stored as first exception.
                        throw ex;

                    case INVALID_CREDENTIAL:
                        if (!isSourceWindows) {
                            // we still may try to continue with an attempt to install UNIX
                            windowsFailure = ex;
                            break;
                        }
                        throw ex;

                    default:
                        windowsFailure = ex;
                        break;
                }
            } else {
                windowsFailure = ex;
            }
        } catch (Exception e) {
            windowsFailure = e;
        }

        // Try to install linux agent
        // * if the source OS is not Windows
        // * if the application type is NONE
        // * it is forced by caller
        boolean shouldTryLinux = tryInstallAgentLinux || FlrConstants.APP_TYPE.NONE.equals(context.getApplicationType()) || !isSourceWindows;
        if (hostInfo == null && shouldTryLinux) {
            try {
                hostInfo = installLinuxAgent(credential, context, stopListener, true);
                if (hostInfo != null) {
                    context.setWindows(false).setOsType(PhysicalConstants.OS_TYPE.LINUX);
                }
            } catch (Exception e) {
                // Going to try also AIX.
                // But preserve possible Linux error to show it to user.
                if (!isSourceWindows) {
                    linuxFailure = e;
                    // A conclusive failure shows it was the right agent type, so there is no reason to try AIX.
                    if (isConclusiveFailure(e)) {
                        // A conclusive failure keeps its original exception when it already
                        // carries a REASON, so the code reaches the caller; other exceptions are
                        // wrapped.
                        throw e instanceof RtsItemRecoveryServiceException
                                ? (RtsItemRecoveryServiceException) e
                                : new RtsItemRecoveryServiceException(e);
                    }
                }
            }
        }

        // Try to install AIX when no agent is installed yet and the OS is not resolved as Linux
        if (hostInfo == null && !context.isOsResolvedAsLinux()) {
            try {
                hostInfo = installAixAgent(credential, context, stopListener, true);
                if (hostInfo != null) {
                    context.setWindows(false).setOsType(PhysicalConstants.OS_TYPE.AIX);
                }
            } catch (Exception e) {
                // As with Linux, an AIX failure is kept only for a non-Windows source.
                if (!isSourceWindows) {
                    aixFailure = e;
                }
            }
        }

        // No agent could be installed
        if (hostInfo == null) {
            // show the most informative failure
            Exception unixFailure = mostInformative(linuxFailure, aixFailure);

            // Do not depend on the error thrown by Linux, because it may have been
            // resolved as AIX, too.
            boolean bothAgentsWereTried = windowsFailure != null && unixFailure != null;
            // Example: a Windows source whose Windows install failed with a non-conclusive code
            // has no Unix failure stored, so bothAgentsWereTried is false and the Windows failure
            // is thrown. For a Linux source where all three attempts failed, the Unix failure wins
            // instead.
            if (!bothAgentsWereTried && (context.isSourceWindows() || context.isWindows()) && windowsFailure != null) {
                // windows source
                throw new RtsItemRecoveryServiceException(windowsFailure);
            }

            // Reached when a Unix failure exists and the Windows failure was not chosen above,
            // such as a non-Windows source.
            if (unixFailure != null) {
                throw new RtsItemRecoveryServiceException(unixFailure);
            }

            // Reached only when no Unix failure was kept and the Windows failure was not thrown
            // above. All three failures are logged before the generic message names the target IP.
            alerter.error(windowsFailure);
            alerter.error(linuxFailure);
            alerter.error(aixFailure);

            // no specific failure available, generic error is shown
            throw new RtsItemRecoveryServiceException(
                    Lang.get("services.agent.all.installs.failed", context.getIpAddress()));
        }

        return hostInfo;
    }

    /**
     * Conclusive reasons win, with Linux checked first. Otherwise AIX is preferred whenever
     * present. For example, a Linux PARTED_NOT_INSTALLED failure beats any AIX failure, while two
     * generic failures yield the AIX one.
     */
    private Exception mostInformative(Exception linuxFailure, Exception aixFailure) {
        if (isConclusiveFailure(linuxFailure))
            return linuxFailure;

        if (isConclusiveFailure(aixFailure))
            return aixFailure;

        return Objects.nonNull(aixFailure) ? aixFailure : linuxFailure;
    }

    /**
     * The reason is read from the code of an RtsItemRecoveryServiceException or the reason of an
     * AgentServiceException. A null or any other exception type has no reason and is never
     * conclusive.
     */
    private boolean isConclusiveFailure(Exception e) {
        REASON reason = null;
        if (e instanceof RtsItemRecoveryServiceException) {
            reason = ((RtsItemRecoveryServiceException) e).getCode();
        } else if (e instanceof AgentServiceException) {
            reason = ((AgentServiceException) e).getReason();
        }
        return Objects.nonNull(reason) && CONCLUSIVE_REASONS.contains(reason);
    }

    /**
     * Registers the installed agent as a monitored object under the context UUID, with its key,
     * fingerprint, OS and any proxy transporter VID, and stores the request in the context for
     * later obsolete marking. Any failure is logged and rethrown wrapped, which makes
     * installNewAgentOnHost uninstall the agent.
     */
    private void createAgentVolatileObject(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        try {
            HostInfo hostInfo = context.getHostInfo();
            Credential credential = getCredential(context);

            VirtualMachine vm = null;
            TransporterHost proxyTransporterHost = null;
            if (context.getVid() != null) {
                vm = InventoryUtils.getExisting(gr, context.getVid());
                // The VM is loaded again and proxy detection repeated, so the proxy VID reflects
                // the VM at registration time and the credential's proxy info is refreshed.
                proxyTransporterHost = handleProxyTransporter(vm, credential);
            }

            VolatileObjectInfo volatileInfo = AgentVolatileObjectInfo.forSshHost(hostInfo)
                    .setKey(hostInfo.getKey())
                    .setFingerprint(hostInfo.getFingerprint())
                    .setWindows(context.isWindows())
                    .setOsType(context.getOsType())
                    .setTransporterHostProxyInfoVid(proxyTransporterHost != null ? InventoryTypeService.toVid(proxyTransporterHost) : null);

            ReportObjectCreatedRequest request = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectInfo(volatileInfo)
                    .setObjectType(ResourceConstants.TYPE.AGENT)
                    .setObjectIdentifier(context.getUuid());

            volatileObjectService.create(request);
            context.setAgentVolatileObject(request);

        } catch (Throwable th) {
            getAlerter().error(th);
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * Always ends by throwing. A missing reason becomes a connection-timeout message that points
     * to the requirements. A reason with a non-empty description becomes an
     * RtsItemRecoveryServiceException carrying that reason as its code. With an empty description,
     * the original AgentServiceException is rethrown unchanged.
     */
    private void repackAndThrow(AgentServiceException ex, Credential credential, Integer port, boolean windowsAgent) throws AgentServiceException, RtsItemRecoveryServiceException {
        REASON reason = ex.getReason();
        if (Objects.isNull(reason)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.connection.timeout", Lang.get("services.rts.link.requirements")), ex);
        }
        // Windows descriptions are built without a port, since Windows prerequisite checks and
        // installs do not report one.
        String description = reason.getDescription(credential.getUsername(), windowsAgent ? null : port);
        if (!StringUtils.isEmpty(description)) {
            alerter.error(ex);
            // build the whole error message except of exceptions which are generated internally by the RTS
            // (e.g. setting message to "SERVICE_NOT_STARTED")
            if (isGenericReason(reason)) {
                // For generic reasons the more specific text from the exception chain, when there
                // is one, replaces the reason's standard description.
                String ownMessage = ownMessage(ex);
                if (ownMessage != null) {
                    description = ownMessage;
                }
            }

            throw new RtsItemRecoveryServiceException(description, reason);
        }

        throw ex;
    }

    private static boolean isGenericReason(REASON reason) {
        return reason == REASON.GENERIC ||
               reason == REASON.SERVICE_NOT_STARTED;
    }

    private static String ownMessage(AgentServiceException ex) {
        // Walks the cause chain only while each link is an AgentServiceException and returns the
        // first message that has text, is not just the reason's name, and is not the cause's
        // toString, which is the message Throwable builds when created from a cause alone.
        // Example: a message SERVICE_NOT_STARTED with that same reason is skipped and its cause is
        // checked next.
        for (Throwable t = ex; t instanceof AgentServiceException; t = t.getCause()) {
            String message = t.getMessage();
            Throwable cause = t.getCause();

            if (StringUtils.hasText(message) && !message.equals(String.valueOf(((AgentServiceException)t).getReason())) && (cause == null || !message.equals(cause.toString()))) {
                return message;
            }
        }

        return null;
    }

    private void assertSupportedCredentialType(ApiConstants.CREDENTIAL_TYPE type) {
        switch (type) {
            case PASSWORD:
            case PRIVATE_KEY:
            case MASTER_PASSWORD:
                // all works fine
                return;

            default:
                throw new FeatureNotSupportedException("Not supported credentials type " + type + ".");
        }
    }

    /**
     * Only VMs implementing ProxyTransporterAware are checked. A failed lookup is printed and
     * treated as no proxy. When a proxy is found, its info overwrites the credential's proxy info
     * and the host is returned so its VID can be recorded.
     */
    private TransporterHost handleProxyTransporter(VirtualMachine vm, Credential credential) {
        if (vm instanceof ProxyTransporterAware) {
            TransporterHost proxyTransporterHost = null;
            try {
                proxyTransporterHost = ((ProxyTransporterAware) vm).getProxyTransporterFromVm(gr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (proxyTransporterHost != null) {
                // set credentials construct from proxy transporter credentials
                credential.setTransporterHostProxyInfo(proxyTransporterHost.toTransporterHostProxyInfo());
                return proxyTransporterHost;
            }
        }

        return null;
    }

    public int getNumberWindowsDriveLetter(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        try {
            // Delegates to the file recovery service and wraps any exception into the service's
            // checked exception type.
            return this.fileRecoveryService.getNumberWindowsDriveLetter(context);
        } catch (Exception e) {
            throw new RtsItemRecoveryServiceException(e);
        }
    }
}
