/*
 * Prepares and re-addresses a failover or failback target VM on Proxmox. It skips early unless
 * re-IP is enabled and both a credential and a target VM are set. Otherwise it links every network
 * card down, powers the VM on, waits for it to run, waits for the guest tools, and then rewrites
 * each static guest address through a matching re-IP rule. A finally-block cleanup shuts the VM
 * down if this action started it and brings back up only the links it took down.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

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
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.service.reip.VmReipServiceException;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReIpTargetVm.BEAN_NAME)
@Scope("prototype")
public class ReIpTargetVm extends AbstractJobObjectAction implements SupportsMainJoRun {
	public static final String BEAN_NAME = "ProxmoxReIpTargetVm";

	/**
	 * Only failover and failback runs pass assertSupportedJob in run; any other job type throws
	 * there, and the outer catch turns that into a non-retryable failure.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REPLICA_FAILBACK);

	/**
	 * Passed in minutes to waitForTools; a TIMEOUT result from that wait is turned into a re-IP
	 * error.
	 */
	private static final int REIP_WAIT_FOR_AGENT_TIMEOUT_MINUTES = 10;

	/** Polling interval for VM startup state checks */
	private static final int VM_STARTUP_POLL_INTERVAL_MS = 3000;
	/** Maximum number of polling attempts for VM startup (100 * 3 sec = 300 sec = 5 min) */
	private static final int VM_STARTUP_MAX_ATTEMPTS = 100;

	@Autowired
	private ProxmoxVmReIpService proxmoxVmReIpService;
	@Autowired
	private VmVerificationService vmVerificationService;
	@Autowired
	private VirtualMachineService virtualMachineService;

	/**
	 * The inner catch turns any re-IP error into an alarm plus a skipped result, so only failures
	 * outside it, such as the type check or the target VM lookup, fail the job object. Those
	 * failures are marked not retryable.
	 */
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// The three guards below return skipped before any connection to the host is opened,
			// so nothing has to be undone for them.
			if (!proxmoxVmReIpService.isReipEnabled(job, sourceObject)) {
				return RunJobObjectActionResponse.skipped();
			}

			if (sourceObject.getReipCredentialVid() == null) {
				alerter.l7info("proxmox.services.jobrunner.job.action.reip.skip.no.credentials");
				return RunJobObjectActionResponse.skipped();
			}

			if (sourceObject.getTargetVid() == null) {
				alerter.l7info("proxmox.services.jobrunner.job.action.reip.skip.no.target.vm");
				return RunJobObjectActionResponse.skipped();
			}

			VirtualMachine targetVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
			ProxmoxHost host = gr.reattach(targetVm.getHost());
			String nodeId = host.getApiHostId();
			Long vmId = targetVm.getVmId();
			String vmIdStr = vmId.toString();

			// Declared outside the try so the finally block can see them; null or false means
			// cleanup has nothing to undo for that step.
			List<VirtualNic> disconnectedNics = null;
			boolean poweredOnByUs = false;

			// The resources of a try-with-resources are closed before its catch and finally blocks
			// run, so cleanup opens its own service rather than reusing this one.
			try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, targetVm)) {
				// Step 1. Disconnect network cards for safety
				disconnectedNics = disconnectNetworkCards(service, nodeId, vmId);

				// Step 2. Power on VM
				service.powerOnVm(new VirtualMachineRequest(nodeId, vmIdStr));
				// Set only after powerOnVm returns, so a failed power-on call leaves the flag
				// false and cleanup does not try to shut the VM down.
				poweredOnByUs = true;
				if (!waitForRunning(targetVm)) {
					throw new VmReipServiceException(Lang.get("proxmox.services.jobrunner.job.action.reip.failed.cannot.power.on"));
				}

				// Step 3. Wait for tools and check if we can proceed with reip
				WaitForToolsResponse waitForToolsResponse = vmVerificationService.waitForTools(request.getJobObjectRunListener().getProgressListener(),
					host, targetVm.getVmId(),
					REIP_WAIT_FOR_AGENT_TIMEOUT_MINUTES, null);

				// STOPPED returns a stopped result, TIMEOUT becomes an alarm and a skipped result
				// through the catch below, the three no-tools states are skipped with an info
				// message, and only RUNNING goes on to reip.
				switch (waitForToolsResponse.getResult()) {
				case STOPPED:
					return RunJobObjectActionResponse.stopped();
				case TIMEOUT:
					throw new VmReipServiceException(Lang.get("proxmox.services.jobrunner.job.action.reip.failed.timeout"));
				case NOT_RUNNING:
				case NOT_CONFIGURED:
				case DISABLED:
					alerter.l7info("proxmox.services.jobrunner.job.action.reip.skip.no.tools");
					return RunJobObjectActionResponse.skipped();
				case RUNNING:
					break;
				default:
					return RunJobObjectActionResponse.skipped();
				}

				// Step 4. Do reip
				return reip(job, sourceObject, targetVm);

			} catch (Exception e) {
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
					new EventError105(Lang.get("common.reip"), targetVm.getName(), e.getMessage()));
				return RunJobObjectActionResponse.skipped();
			} finally {
				// Runs on every path out of the inner try, including the early returns from the
				// switch and reip.
				cleanup(targetVm, host, nodeId, vmIdStr, disconnectedNics, poweredOnByUs);
			}
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Apply network configuration to ALL recovery VM network cards using matching re-IP rules.
	 * Iterates over recovery VM's actual network cards,
	 * skips DHCP ones, finds best rule for each static IP from job's rules.
	 */
	private RunJobObjectActionResponse reip(Job job, SourceObject sourceObject, VirtualMachine targetVm) throws Exception {
		// Step 1. Collect re-ip rules from job
		List<ReIpRule> reIpRules = proxmoxVmReIpService.collectReipRules(job);

		// Step 2. Collect credentials
		Credential credential = InventoryUtils.getExisting(gr, sourceObject.getReipCredentialVid());

		// Step 3. Get all network configurations from recovery VM
		List<GuestNetworkConfiguration> allGncs = proxmoxVmReIpService.collectGuestNetworkConfigurations(targetVm);

		// Step 4. Filter: skip DHCP NICs
		List<GuestNetworkConfiguration> targetGncs = new ArrayList<>();
		// Boolean.TRUE.equals treats a null DHCP flag as static, so such an adapter is still
		// offered to the rules.
		for (GuestNetworkConfiguration gnc : allGncs) {
			if (Boolean.TRUE.equals(gnc.getDhcpEnabled())) {
				alerter.l7info("proxmox.services.jobrunner.job.action.reip.skip.dhcp",
					gnc.getMacAddress(), gnc.getIpAddress());
				continue;
			}
			targetGncs.add(gnc);
		}

		if (targetGncs.isEmpty()) {
			// With no configurations at all the reason is that no static IP was found; with some,
			// all of them were DHCP. For example, 2 adapters that are both DHCP give the second
			// message.
			String reason = allGncs.isEmpty()
				? Lang.get("services.jobrunner.job.action.reip.no.static.ip")
				: Lang.get("proxmox.services.jobrunner.job.action.reip.dhcp.not.applicable");
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
				new EventError105(Lang.get("common.reip"), targetVm.getName(), reason));
			return RunJobObjectActionResponse.skipped();
		}

		alerter.l7info("proxmox.services.jobrunner.job.action.reip.starting",
			reIpRules.size(), targetGncs.size());

		// Step 5. For each recovery VM adapter with a static IP, find the best matching rule
		int appliedRules = 0;
		for (GuestNetworkConfiguration targetGnc : targetGncs) {
			// Checked before each adapter, so a stop request leaves the adapters already handled
			// re-addressed and skips the rest.
			if (isStopped()) {
				return RunJobObjectActionResponse.stopped();
			}

			ReIpRule matchingReipRule = proxmoxVmReIpService.findBestMatchingReipRule(targetGnc, reIpRules);
			if (matchingReipRule != null) {
				alerter.l7info("proxmox.services.jobrunner.job.action.reip.best.rule",
					targetGnc.getIpAddress(), matchingReipRule.toString());

				GuestProgramExecutionResponse response = proxmoxVmReIpService.configureGuestNetworkConfiguration(
					targetVm, credential, targetGnc, matchingReipRule);

				String errorMessage = proxmoxVmReIpService.detectReipError(response);
				// A detected error aborts the loop with a message naming the old and the computed
				// new address; run catches it, raises an alarm and reports skipped.
				if (errorMessage != null) {
					String sourceIp = targetGnc.getIpAddress();
					String targetIp = proxmoxVmReIpService.createTargetIpAddress(sourceIp, matchingReipRule);
					throw new VmReipServiceException(Lang.get(errorMessage, sourceIp, targetIp));
				}

				appliedRules++;
			} else {
				alerter.l7info("proxmox.services.jobrunner.job.action.reip.no.rule",
					targetGnc.getIpAddress() + "/" + targetGnc.getSubnetMask());
			}
		}

		// For example, 3 static adapters of which only 1 matches a rule give appliedRules 1 and a
		// success; if none match, the run ends as skipped with a warning rather than as succeeded.
		if (appliedRules == 0) {
			alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
				new EventError105(Lang.get("common.reip"), targetVm.getName(), Lang.get("proxmox.services.jobrunner.job.action.reip.no.rules.applied")));
			return RunJobObjectActionResponse.skipped();
		}

		return RunJobObjectActionResponse.succeeded();
	}

	// ===== Network card management =====

	private List<VirtualNic> disconnectNetworkCards(ProxmoxService service, String nodeId, Long vmId) throws Exception {
		String vmIdStr = vmId.toString();
		// The current config is read first so that each card can be rewritten with its existing
		// options plus the link-down flag.
		GetVirtualMachineConfigResponse configResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, vmId));
		List<VirtualNic> disconnected = new ArrayList<>();

		if (configResponse.getVmConfig().getNetworks() == null || configResponse.getVmConfig().getNetworks().isEmpty()) {
			return disconnected;
		}

		JsonObject update = new JsonObject();
		for (VirtualNic nic : configResponse.getVmConfig().getNetworks()) {
			// Cards that are already down are left out of the returned list, so the later
			// reconnect does not bring up a link that was down before this action ran.
			if ("1".equals(nic.getLinkDown())) {
				continue; // already disconnected
			}
			update.addProperty(nic.getName(), buildNicConfig(nic, true));
			disconnected.add(nic);
		}

		// All changes go into one JSON object keyed by card name, so a single update call covers
		// every card, and no call is made when nothing changed.
		if (!disconnected.isEmpty()) {
			service.updateVirtualMachine(nodeId, vmIdStr, update.toString());
		}
		return disconnected;
	}

	/**
	 * Rebuilds each recorded card without link_down, in one update call; a null or empty list, as
	 * after a failed or empty disconnect, is a no-op.
	 */
	private void reconnectNetworkCards(ProxmoxService service, String nodeId, String vmIdStr, List<VirtualNic> disconnected) throws Exception {
		if (disconnected == null || disconnected.isEmpty()) {
			return;
		}

		JsonObject update = new JsonObject();
		for (VirtualNic nic : disconnected) {
			update.addProperty(nic.getName(), buildNicConfig(nic, false));
		}
		service.updateVirtualMachine(nodeId, vmIdStr, update.toString());
	}

	/**
	 * Build Proxmox NIC value string for VM config API.
	 */
	private String buildNicConfig(VirtualNic nic, boolean linkDown) {
		// The value is the card's identifier followed by each non-empty option in a fixed order.
		// For example, bridge vmbr0, tag 10 and linkDown true give the identifier plus
		// ",bridge=vmbr0,tag=10,link_down=1". Only these six options are written, and null or
		// empty ones are omitted.
		StringBuilder sb = new StringBuilder();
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
		if (linkDown) {
			sb.append(",link_down=1");
		}
		return sb.toString();
	}

	private boolean waitForRunning(VirtualMachine vm) throws Exception {
		// Up to 100 checks 3 seconds apart, about 5 minutes, then one last check after the final
		// sleep decides the result.
		for (int i = 0; i < VM_STARTUP_MAX_ATTEMPTS; i++) {
			if (virtualMachineService.isRunning(vm)) {
				return true;
			}
			Thread.sleep(VM_STARTUP_POLL_INTERVAL_MS);
		}
		return virtualMachineService.isRunning(vm);
	}

	private void cleanup(VirtualMachine targetVm, ProxmoxHost host, String nodeId, String vmIdStr, List<VirtualNic> disconnectedNics, boolean poweredOnByUs) {
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, targetVm)) {
			// Power off VM if we powered it on
			if (poweredOnByUs) {
				virtualMachineService.shutdownVmWithFallback(targetVm, service, nodeId, vmIdStr);
			}

			// Reconnect network cards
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
