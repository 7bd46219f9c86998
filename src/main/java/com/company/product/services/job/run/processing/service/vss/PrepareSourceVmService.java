/*
 * Decides whether a job's source VM needs a guest agent, then installs that agent and later cleans
 * it up. shouldSkipAgentInstallation and hasFeaturesUseAgentButPermanentAgentDoesNotSupport read
 * the source's app-aware, log truncation, file indexing and file system structure settings.
 * checkVmPowerState returns an AgentHolder only for an off or suspended VM. installAgent either
 * reuses an agent already registered for the VM or resolves a credential and IP list and
 * dispatches by guest OS to the Windows, Linux or detect-and-install service. cleanupAgentInstall
 * routes the HostInfo kept in an AgentHolder to the matching OS service.
 */
package com.company.product.services.job.run.processing.service.vss;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PrepareSourceVmService {
    /**
     * Shared resolver for inventory reads; most lookups run inside its readAndReturn closures.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Windows and Linux agent services are told apart only by qualifier; installAgent and
     * cleanupAgentInstall pick one from the guest OS type.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    /**
     * Finds an agent already registered for a VM by the VM's vid, which installAgent reuses or
     * takes a credential from.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Used here only to ask whether the infrastructure refresh is skipped, which changes how power
     * state is read.
     */
    @Autowired
    protected JobService jobService;

    /**
     * Supplies hypervisor discovery integrations keyed by hypervisor type, for live power checks.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Detects the guest OS and installs an agent when the hypervisor reports the OS as UNKNOWN.
     */
    @Autowired
    private AgentSessionService agentSessionService;

    @Autowired
    private JobObjectService jobObjectService;

    /**
     * Returns true when no agent is needed. A file indexing credential, or file indexing with
     * installed VM agents, always forces false; a Linux VM otherwise always yields true; any other
     * OS yields true only when isAgentInstallationRequired finds no feature that needs an agent.
     */
    public boolean shouldSkipAgentInstallation(
            final SourceObject sourceObject,
            boolean isNativeVssSupported,
            boolean isNativeScriptExecutionSupported,
            boolean useInstalledVmAgentForSource) {
        String exchangeCredentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        String sqlCredentialVid = sourceObject.getSqlLogTruncationCredentialVid();
        String fileIndexingCredentialVid = sourceObject.getFileIndexingCredentialVid();
        String fileSystemStructureCredentialVid = sourceObject.getFileSystemStructureCredentialVid();
        String sourceVid = sourceObject.getSourceVid();
        boolean appAwareEnabled = sourceObject.getAppAwareEnabled() != null && sourceObject.getAppAwareEnabled();
        boolean fileIndexingEnabled =
                sourceObject.getFileIndexingEnabled() != null && sourceObject.getFileIndexingEnabled();
        // if a file indexing credential is set, or file indexing is enabled and installed VM agents are used, then return false
        if (fileIndexingCredentialVid != null || fileIndexingEnabled && useInstalledVmAgentForSource) {
            return false;
        }

        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
        VirtualMachine.OS_TYPE osType = vm.getOsType();

        // Any OS other than LINUX counts as valid here, UNKNOWN included.
        boolean isValidOsType = !VirtualMachine.OS_TYPE.LINUX.equals(osType);

        // Example: a Windows VM with app-aware on and native VSS unsupported needs an agent, so
        // this returns false; the same VM with native VSS and no credentials returns true.
        return !isValidOsType
                || !isAgentInstallationRequired(appAwareEnabled, exchangeCredentialVid, sqlCredentialVid, fileIndexingCredentialVid, fileSystemStructureCredentialVid, isNativeVssSupported, isNativeScriptExecutionSupported);
    }

    /**
     * True only when guest script execution is unsupported and an Exchange or SQL log truncation
     * credential is set, since those features then cannot run.
     */
    public boolean hasFeaturesUseAgentButPermanentAgentDoesNotSupport(
            final SourceObject sourceObject,
            boolean isNativeScriptExecutionSupported) {
        String exchangeCredentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        String sqlCredentialVid = sourceObject.getSqlLogTruncationCredentialVid();

        return !isNativeScriptExecutionSupported && (exchangeCredentialVid != null || sqlCredentialVid != null);
    }

    public void setLogTruncationsDisabled(final SourceObject sourceObject) throws Exception {
        jobObjectService.setLogTruncationsDisabled(sourceObject);
    }

    /**
     * Returns an AgentHolder carrying the power state when the VM is OFF or SUSPENDED, and null
     * for ON or any other state.
     */
    public AgentHolder checkVmPowerState(final SourceObject sourceObject) throws Exception {
        final String sourceVid = sourceObject.getSourceVid();

        VmSummaryProvider.POWER_STATE powerState = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {

                VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
                // When the refresh is skipped, the stored power state may be stale, so the VM's
                // hypervisor integration is asked directly; this path yields only ON or OFF, never
                // SUSPENDED.
                if (jobService.shouldSkipInfrastructureRefresh()) {
                    HypervisorDiscoveryIntegration integration =
                            integrationLocatorService
                                    .getIntegrations(HypervisorDiscoveryIntegration.class)
                                    .get(vm.getHvType());
                    return (T) (integration.isRunning(vm) ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF);
                }
                return (T) vm.getPowerState();
            }
        });

        if (VmSummaryProvider.POWER_STATE.OFF.equals(powerState) || VmSummaryProvider.POWER_STATE.SUSPENDED.equals(powerState)) {
            return new AgentHolder(powerState);
        }

        return null;
    }

    /**
     * Never returns null: a VM with no addresses gives an empty list, and otherwise the addresses
     * are copied into a new list inside the read closure.
     */
    private List<String> getIpAddress(final SourceObject sourceObject) throws Exception {
        List<String> ipAddresses =
                gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        return vm.getIpAddresses() == null ? (T) Collections.emptyList() : (T) new ArrayList<>(vm.getIpAddresses());
                    }
                });

        return ipAddresses;
    }

    /**
     * Ordered checks: reuse a registered agent, then require a valid credential vid, then at least
     * one IP address. Missing credentials or IPs come back as a failure reason in the response
     * rather than as an exception.
     */
    public InstallAgentResponse installAgent(
            final SourceObject sourceObject,
            StopListener stopListener,
            Boolean useInstalledVmAgentsEnabled) throws Exception {

        TransporterHost vmAgent = transporterService.getByVmVid(sourceObject.getSourceVid());
        // Boolean.TRUE.equals treats a null flag as disabled. The reused agent is described as a
        // Windows host on SSH port 22, with key and fingerprint only when runtime info exists.
        if (Boolean.TRUE.equals(useInstalledVmAgentsEnabled) && vmAgent != null) {
            RuntimeInfo runtimeInfo = vmAgent.getRuntimeInfo();
            HostInfo vmAgentHostInfo = new HostInfo(vmAgent.getHost(), null, (String) null, HostInfo.OS_TYPE.WINDOWS)
                    .setKey(runtimeInfo != null ? runtimeInfo.getKeyInBytes() : null)
                    .setFingerprint(runtimeInfo != null ? runtimeInfo.getFingerprintInBytes() : null)
                    .setPort(vmAgent.getPort())
                    .setSshPort(22);

            return new InstallAgentResponse(vmAgentHostInfo, InstallAgentResponse.FAILURE_REASON.NONE);
        }

        // The registered agent, even when not reused, can still supply the credential vid.
        final String targetCredentialVid = resolveTargetCredentialVid(sourceObject, vmAgent);
        if (!ValidationUtils.isValidVid(targetCredentialVid)) {
            return new InstallAgentResponse(null, InstallAgentResponse.FAILURE_REASON.VM_CREDENTIALS_MISSING);
        }

        List<String> ipAddresses = getIpAddress(sourceObject);
        if (ipAddresses.isEmpty()) {
            return new InstallAgentResponse(null, InstallAgentResponse.FAILURE_REASON.VM_IP_ADDRESS_MISSING);
        }

        Credential credential;
        try
        {
            credential = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return InventoryUtils.getExisting(gr, targetCredentialVid);
                }
            });

        } catch(ItemNoLongerExistsException ex)
        {
            // A deleted credential becomes an AgentServiceException with CREDENTIAL_NOT_FOUND and
            // no username, because none has been read yet.
            throw new AgentServiceException(ex, AgentServiceConstants.REASON.CREDENTIAL_NOT_FOUND, null);
        }

        String sourceVid = sourceObject.getSourceVid();
        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
        VirtualMachine.OS_TYPE osType = vm.getOsType();

        TransporterHostProxyInfo transporterHostProxyInfo = null;
        // Only VMs that implement ProxyTransporterAware can route the install through a proxy
        // transporter; otherwise the proxy info stays null.
        if (vm instanceof ProxyTransporterAware) {
            TransporterHost proxy = ((ProxyTransporterAware) vm).getProxyTransporterFromVm(gr);
            transporterHostProxyInfo = proxy != null ? proxy.toTransporterHostProxyInfo() : null;
        }

        // The private key is passed for LINUX and UNKNOWN installs; Windows installs get a null
        // key.
        char[] privateKey = credential.getPrivateKey() == null ? null : credential.getPrivateKey().toCharArray();

        HostInfo hostInfo;
        try {
            switch (osType) {
                case WINDOWS:
                    hostInfo =
                            windowsAgentService.install(
                                    new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), null, credential.getPassword(), transporterHostProxyInfo),
                                    null,
                                    stopListener);
                    break;
                case LINUX:
                    hostInfo =
                            linuxAgentService.install(
                                    new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), privateKey, credential.getPassword(), transporterHostProxyInfo),
                                    null,
                                    stopListener);
                    break;
                // UNKNOWN OS goes to detection, with the context allowing a Linux install attempt.
                case UNKNOWN:
                    com.company.product.api.plugin.misc.Credential miscCredential = new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), privateKey, credential.getPassword(), transporterHostProxyInfo);
                    final AgentSessionContext context = new AgentSessionContext().setTryInstallAgentLinux(true);
                    hostInfo =
                            agentSessionService.detectAndInstallAgent(miscCredential, context, stopListener);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + osType.name());
            }
        } catch (AgentServiceException ex) {
            // Both exception types are rethrown as AgentServiceException carrying the credential
            // username, so callers can report which account failed.
            throw withUsername(ex, credential.getUsername());
        } catch (RtsItemRecoveryServiceException ex) {
            throw toAgentServiceException(ex, credential.getUsername());
        }

        return new InstallAgentResponse(hostInfo, InstallAgentResponse.FAILURE_REASON.NONE);
    }

    /**
     * Keeps the original reason and cause and adds only the username.
     */
    static AgentServiceException withUsername(AgentServiceException ex, String username) {
        return new AgentServiceException(ex, ex.getReason(), username);
    }

    /**
     * Uses the exception's code as the reason, or GENERIC when the code is null.
     */
    static AgentServiceException toAgentServiceException(RtsItemRecoveryServiceException ex, String username) {
        AgentServiceConstants.REASON reason = ex.getCode() != null ? ex.getCode() : AgentServiceConstants.REASON.GENERIC;
        return new AgentServiceException(ex, reason, username);
    }

    /**
     * Candidates are listed in priority order: the source credential, then Exchange, SQL and file
     * indexing credentials, then the registered agent's credential, then the file system structure
     * credential. Example: with no source credential and an SQL credential set, the SQL credential
     * is chosen even when an agent is registered.
     */
    private String resolveTargetCredentialVid(SourceObject sourceObject, TransporterHost vmAgent) {
        return CommonUtils.firstNonEmpty(sourceObject.getCredentialVid(),
                sourceObject.getExchangeLogTruncationCredentialVid(),
                sourceObject.getSqlLogTruncationCredentialVid(),
                sourceObject.getFileIndexingCredentialVid(),
                vmAgent != null ? vmAgent.getCredentialVid() : null,
                sourceObject.getFileSystemStructureCredentialVid()
        );
    }

    /**
     * Does nothing when the holder has no HostInfo, so it can be called for a holder whose install
     * never ran.
     */
    public void cleanupAgentInstall(final SourceObject sourceObject, final AgentHolder holder) throws AgentServiceException {
        HostInfo hostInfo = holder.getHostInfo();
        if (hostInfo != null) {
            String sourceVid = sourceObject.getSourceVid();
            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
            VirtualMachine.OS_TYPE osType = vm.getOsType();

            // When the hypervisor reports an UNKNOWN OS, fall back to the OS type detected in HostInfo.
            if (osType == VirtualMachine.OS_TYPE.UNKNOWN && hostInfo.getOsType() != HostInfo.OS_TYPE.UNKNOWN) {
                if (hostInfo.getOsType() == HostInfo.OS_TYPE.WINDOWS) osType = VirtualMachine.OS_TYPE.WINDOWS;
                else if (hostInfo.getOsType() == HostInfo.OS_TYPE.LINUX) osType = VirtualMachine.OS_TYPE.LINUX;
            }

            switch (osType) {
                case WINDOWS:
                    windowsAgentService.cleanup(hostInfo);
                    break;
                case LINUX:
                    linuxAgentService.cleanup(hostInfo);
                    break;
                // UNKNOWN still ends up here when the HostInfo OS is UNKNOWN as well.
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + osType.name());
            }
        }
    }

    /**
     * App-aware processing needs an agent only without native VSS; any Exchange, SQL, file
     * indexing or file system structure credential needs one on its own.
     */
    private boolean isAgentInstallationRequired(boolean appAwareEnabled, String exchangeCredentialVid, String sqlCredentialVid, String fileIndexingCredentialVid, String fileSystemStructureCredentialVid, boolean isNativeVssSupported, boolean isNativeScriptExecutionSupported) {
        return (appAwareEnabled && !isNativeVssSupported) ||
                exchangeCredentialVid != null ||
                sqlCredentialVid != null ||
                fileIndexingCredentialVid != null ||
                fileSystemStructureCredentialVid != null;
    }
}
