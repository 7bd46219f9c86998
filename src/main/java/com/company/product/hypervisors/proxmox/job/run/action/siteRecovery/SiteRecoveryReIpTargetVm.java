package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.job.run.action.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.proxmox.job.run.action.reip.ProxmoxVmReIpService;
import com.company.product.hypervisors.proxmox.job.run.action.vmVerification.VmVerificationService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.proxmox.util.WaitForToolsResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.service.reip.VmReipServiceException;
import com.company.product.services.util.logging.Alerter;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Site recovery action item for re-ipping target VMs.
 *
 * This class provides functionality for re-ipping target VMs during site recovery operations.
 */
@Component("SiteRecoveryProxmoxReIpTargetVm")
@Scope("prototype")
public class SiteRecoveryReIpTargetVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private ProxmoxVmReIpService proxmoxVmReIpService;

    @Autowired
    private VmVerificationService vmVerificationService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /** Timeout for waiting for QEMU Guest Agent in minutes. */
    private static final int REIP_WAIT_FOR_AGENT_TIMEOUT_MINUTES = 10;

    /** Delay between VM startup polling attempts in milliseconds. */
    private static final int VM_STARTUP_POLL_INTERVAL_MS = 3000;

    /** Number of VM startup polling attempts (~5 minutes total). */
    private static final int VM_STARTUP_MAX_ATTEMPTS = 100;

    /**
     * Executes re-ip on the target VM for recovery.
     *
     * @param request the action item request containing job context and site recovery information
     * @return response indicating success or failure of the operation
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            Job job = request.getJobRunContext().getJob();
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

            // The checks run in this order so a disabled re-ip, a missing credential or a missing
            // target VM each skip before anything is looked up or touched on the host.
            if (!proxmoxVmReIpService.isReipEnabled(job, actionObject))
                return RunSiteRecoveryActionItemResponse.skipped();

            if (actionObject.getReipCredentialVid() == null) {
                alerter.l7info("proxmox.services.jobrunner.job.action.reip.skip.no.credentials");
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            if (actionObject.getTargetVid() == null) {
                alerter.l7info("proxmox.services.jobrunner.job.action.reip.skip.no.target.vm");
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            VirtualMachine targetVm = InventoryUtils.getExisting(gr, actionObject.getTargetVid());
            ProxmoxHost host = gr.reattach(targetVm.getHost());
            String nodeId = host.getApiHostId();
            Long vmId = targetVm.getVmId();
            String vmIdStr = vmId.toString();

            // These are declared outside the try so cleanup can use them. If an error happens
            // before they are set, cleanup reconnects nothing and does not shut the VM down.
            List<VirtualNic> disconnectedNics = null;
            boolean poweredOnByUs = false;

            // Try-with-resources closes this service before finally runs, so cleanup opens its
            // own. Cleanup also runs when the switch or reip returns early.
            try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, targetVm)) {
                // Disconnect NICs to prevent network conflicts
                disconnectedNics = disconnectNetworkCards(service, nodeId, vmId);

                // Power on the VM
                service.powerOnVm(new VirtualMachineRequest(nodeId, vmIdStr));
                // This is set only after powerOnVm returns. If power-on throws, cleanup leaves the
                // VM's power state alone. If the VM later fails to reach running, cleanup still
                // shuts it down.
                poweredOnByUs = true;

                // Wait for VM to start
                if (!waitForRunning(targetVm)) {
                    throw new VmReipServiceException(Lang.get("proxmox.services.jobrunner.job.action.reip.failed.cannot.power.on"));
                }

                // Wait for VM guest agent
                WaitForToolsResponse waitForToolsResponse = vmVerificationService.waitForTools(
                        request.getActionItemContext().getProgressListener(),
                        host,
                        targetVm.getVmId(),
                        REIP_WAIT_FOR_AGENT_TIMEOUT_MINUTES,
                        null);

                // STOPPED ends the item as stopped. TIMEOUT throws, and the catch below turns it
                // into an alarm and a skipped result. The other states skip without an alarm.
                switch (waitForToolsResponse.getResult()) {
                    case STOPPED:
                        return RunSiteRecoveryActionItemResponse.stopped();
                    case RUNNING:
                        // VM is running and guest agent is available, proceed with re-ip
                        break;
                    case TIMEOUT:
                        throw new VmReipServiceException(Lang.get("proxmox.services.jobrunner.job.action.reip.failed.timeout"));
                    case NOT_RUNNING:
                    case NOT_CONFIGURED:
                    case DISABLED:
                        alerter.l7info("proxmox.services.jobrunner.job.action.reip.skip.no.tools");
                        return RunSiteRecoveryActionItemResponse.skipped();
                    default:
                        return RunSiteRecoveryActionItemResponse.skipped();
                }

                return reip(request, job, actionObject, targetVm);
            } catch (Exception e) {
                // Any failure from the NIC changes through reip raises an alarm but reports
                // skipped, not failed.
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(Lang.get("common.reip"), targetVm.getName(), e.getMessage()));

                return RunSiteRecoveryActionItemResponse.skipped();
            } finally {
                // Cleanup: shutdown VM and restore NICs
                cleanup(targetVm, nodeId, vmIdStr, disconnectedNics, poweredOnByUs);
            }
        } catch (Throwable t) {
            // Failures outside the inner block, such as the lookups and checks above, fail the
            // item and are not retried.
            alerter.error(t);

            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Contains the main re-ipping logic.
     *
     * @param request         the original site recovery action item request
     * @param job             the job containing re-ip rules
     * @param actionObject    the action object containing re-ip configuration
     * @param targetVm the target VM which is a VM/host
     * @return response indicating success or failure of the re-ipping operation
     */
    private RunSiteRecoveryActionItemResponse reip(
            RunSiteRecoveryActionItemRequest request,
            Job job,
            SourceObject actionObject,
            VirtualMachine targetVm) throws Exception {
        // 1. Collect re-ip rules from job
        List<ReIpRule> reIpRules = proxmoxVmReIpService.collectReipRules(job);

        // The credential is looked up once and used for every NIC.
        Credential credential = InventoryUtils.getExisting(gr, actionObject.getReipCredentialVid());

        // 2. Collect guest network configurations
        List<GuestNetworkConfiguration> allGncs = proxmoxVmReIpService.collectGuestNetworkConfigurations(targetVm);
        List<GuestNetworkConfiguration> targetGncs = new ArrayList<>();

        for (GuestNetworkConfiguration gnc : allGncs) {
            // A null DHCP flag counts as static, so that configuration is still re-ipped.
            if (Boolean.TRUE.equals(gnc.getDhcpEnabled())) {
                // at the moment we don't support DHCP network configurations
                alerter.l7info("proxmox.services.jobrunner.job.action.reip.skip.dhcp", gnc.getMacAddress(), gnc.getIpAddress());
                continue;
            }

            // user defines Network configurations even on DHCP VM's, we will not fail if there is at least one static IP
            // so it is good here when we find DHCP configuration, we just skip it.
            targetGncs.add(gnc);
        }

        // The alarm text tells apart a VM with no network configurations from one that has only
        // DHCP configurations.
        if (targetGncs.isEmpty()) {
            // at the moment we don't support DHCP network configurations, we need to have static IP to do re-ip
            String reason;
            if (allGncs.isEmpty()) {
                reason = Lang.get("services.jobrunner.job.action.reip.no.static.ip");
            } else {
                reason = Lang.get("proxmox.services.jobrunner.job.action.reip.dhcp.not.applicable");
            }

            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                    new EventError105(Lang.get("common.reip"), targetVm.getName(), reason));
            return RunSiteRecoveryActionItemResponse.skipped();
        }

        // 3. Perform re-ipping
        alerter.l7info("proxmox.services.jobrunner.job.action.reip.starting",
                reIpRules.size(), targetGncs.size());

        int appliedRules = 0;
        // The stop check runs before each NIC. NICs already reconfigured stay changed when the
        // item stops partway.
        for (GuestNetworkConfiguration targetGnc : targetGncs) {
            if (request.getJobRunContext().isStopped()) {
                return RunSiteRecoveryActionItemResponse.stopped();
            }

            // A NIC with no matching rule is only logged and does not fail the item.
            ReIpRule matchingReipRule = proxmoxVmReIpService.findBestMatchingReipRule(targetGnc, reIpRules);

            if (matchingReipRule != null) {
                alerter.l7info("proxmox.services.jobrunner.job.action.reip.best.rule",
                        targetGnc.getIpAddress(), matchingReipRule.toString());

                GuestProgramExecutionResponse response = proxmoxVmReIpService.configureGuestNetworkConfiguration(targetVm, credential, targetGnc, matchingReipRule);

                String errorMessage = proxmoxVmReIpService.detectReipError(response);
                // The first guest error stops the loop and leaves the remaining NICs unchanged.
                // The caller turns the exception into an alarm and a skipped result.
                if (errorMessage != null) {
                    String sourceIp = targetGnc.getIpAddress();
                    // The target address is computed only for the error message.
                    String targetIp = proxmoxVmReIpService.createTargetIpAddress(sourceIp, matchingReipRule);
                    throw new VmReipServiceException(Lang.get(errorMessage, sourceIp, targetIp));
                }

                appliedRules++;
            } else {
                alerter.l7info("proxmox.services.jobrunner.job.action.reip.no.rule",
                        targetGnc.getIpAddress() + "/" + targetGnc.getSubnetMask());
            }
        }

        // If every NIC went unmatched, the item ends with a warning and is skipped, not succeeded.
        if (appliedRules == 0) {
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
                    new EventError105(Lang.get("common.reip"), targetVm.getName(),
                            Lang.get("proxmox.services.jobrunner.job.action.reip.no.rules.applied")));
            return RunSiteRecoveryActionItemResponse.skipped();
        }

        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Disconnects all network cards before reip to prevent network conflicts.
     *
     * @param service  the Proxmox service
     * @param nodeId   the node ID
     * @param vmId     the VM ID
     * @return list of disconnected NICs for later restoration
     * @throws Exception if disconnection fails
     */
    private List<VirtualNic> disconnectNetworkCards(ProxmoxService service, String nodeId, Long vmId) throws Exception {
        String vmIdStr = vmId.toString();

        GetVirtualMachineConfigResponse configResponse = service.getVirtualMachineConfig(
                new GetVirtualMachineConfigRequest(nodeId, vmId));

        List<VirtualNic> disconnected = new ArrayList<>();
        // A VM with no NICs returns an empty list and makes no update call.
        if (configResponse.getVmConfig().getNetworks() == null || configResponse.getVmConfig().getNetworks().isEmpty()) {
            return disconnected;
        }

        // All NIC changes go out in one update, keyed by NIC name.
        JsonObject update = new JsonObject();

        for (VirtualNic nic : configResponse.getVmConfig().getNetworks()) {
            // NICs that are already link down are left out of the list, so reconnecting later
            // never brings up a NIC that was down before.
            if ("1".equals(nic.getLinkDown())) {
                continue;
            }

            String nicConfig = buildNicConfig(nic, true);
            update.addProperty(nic.getName(), nicConfig);
            disconnected.add(nic);
        }

        // No update call is made when every NIC was already down.
        if (!disconnected.isEmpty()) {
            service.updateVirtualMachine(nodeId, vmIdStr, update.toString());
        }

        return disconnected;
    }

    /**
     * Restores previously disconnected network cards.
     *
     * @param service     the Proxmox service
     * @param nodeId      the node ID
     * @param vmIdStr     the VM ID as string
     * @param disconnected list of NICs to restore
     * @throws Exception if reconnection fails
     */
    private void reconnectNetworkCards(ProxmoxService service, String nodeId, String vmIdStr, List<VirtualNic> disconnected) throws Exception {
        // The list is null when disconnecting never ran or threw, and empty when nothing was
        // disconnected.
        if (disconnected == null || disconnected.isEmpty()) {
            return;
        }

        JsonObject update = new JsonObject();

        for (VirtualNic nic : disconnected) {
            String nicConfig = buildNicConfig(nic, false);
            update.addProperty(nic.getName(), nicConfig);
        }

        service.updateVirtualMachine(nodeId, vmIdStr, update.toString());
    }

    /**
     * Builds NIC configuration string preserving original settings, optionally with link_down flag set.
     *
     * @param nic       the NIC
     * @param linkDown  whether to set link_down=1
     * @return the configuration string
     */
    private String buildNicConfig(VirtualNic nic, boolean linkDown) {
        StringBuilder sb = new StringBuilder();
        // The string starts with the getUuid value, and only the six options below are written
        // when non-empty. For example, bridge "vmbr0", tag "10" and linkDown true give "<getUuid
        // value>,bridge=vmbr0,tag=10,link_down=1".
        sb.append(nic.getUuid());

        if (nic.getBridge() != null && !nic.getBridge().isEmpty()) {
            sb.append(",bridge=").append(nic.getBridge());
        }

        if (nic.getFirewall() != null && !nic.getFirewall().isEmpty()) {
            sb.append(",firewall=").append(nic.getFirewall());
        }

        if (nic.getRate() != null && !nic.getRate().isEmpty()) {
            sb.append(",rate=").append(nic.getRate());
        }

        if (nic.getTag() != null && !nic.getTag().isEmpty()) {
            sb.append(",tag=").append(nic.getTag());
        }

        if (nic.getMtu() != null && !nic.getMtu().isEmpty()) {
            sb.append(",mtu=").append(nic.getMtu());
        }

        if (nic.getQueues() != null && !nic.getQueues().isEmpty()) {
            sb.append(",queues=").append(nic.getQueues());
        }

        // Leaving this flag out when rebuilding the string is what reconnects the NIC.
        if (linkDown) {
            sb.append(",link_down=1");
        }

        return sb.toString();
    }

    /**
     * Waits for VM to reach running state.
     *
     * @param vm the VM to wait for
     * @return true if VM is running, false if it failed to become available
     */
    private boolean waitForRunning(VirtualMachine vm) throws Exception {
        // This makes up to 100 checks 3000 ms apart, then one final check: 101 checks and about
        // 300 seconds of sleep in all.
        for (int attempt = 0; attempt < VM_STARTUP_MAX_ATTEMPTS; attempt++) {
            if (virtualMachineService.isRunning(vm)) {
                return true;
            }
            Thread.sleep(VM_STARTUP_POLL_INTERVAL_MS);
        }
        return virtualMachineService.isRunning(vm);
    }

    /**
     * Cleanup operations: shutdown VM and restore NICs.
     *
     * @param targetVm          the target VM
     * @param nodeId            the node ID
     * @param vmIdStr           the VM ID as string
     * @param disconnectedNics  NICs to reconnect
     * @param poweredOnByUs     whether we powered on the VM
     */
    private void cleanup(VirtualMachine targetVm, String nodeId, String vmIdStr,
                         List<VirtualNic> disconnectedNics, boolean poweredOnByUs) {
        // The VM is shut down before its NICs are reconnected. If the shutdown throws, the outer
        // catch is reached and the NICs stay link down.
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, targetVm)) {
            if (poweredOnByUs) {
                virtualMachineService.shutdownVmWithFallback(targetVm, service, nodeId, vmIdStr);
            }

            // A reconnect failure is only logged, so cleanup never changes the response run
            // returns.
            try {
                reconnectNetworkCards(service, nodeId, vmIdStr, disconnectedNics);
            } catch (Throwable t) {
                alerter.error(t);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
