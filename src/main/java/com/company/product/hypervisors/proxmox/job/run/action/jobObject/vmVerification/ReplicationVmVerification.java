/*
 * Verifies a replica VM. It boots the replica with every network link set down, waits for it to
 * start, runs verifyVm, and then rolls it back to its latest savepoint. The source object and
 * target VM are reattached through gr, and one service connection, opened with try-with-resources,
 * carries every host call. The revert runs in a finally block, so it happens whether verification
 * succeeds or throws. Any failure marks the step failed and returns skipped. Success is reported
 * only when the step's stored verification state reads SUCCEEDED afterwards.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.proxmox.plugin.ProxmoxPlugin;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.google.gson.JsonObject;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationVmVerification.BEAN_NAME)
@Scope("prototype")
public class ReplicationVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {
	@Autowired
	private VirtualMachineService virtualMachineService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

	public static final String BEAN_NAME = "ProxmoxReplicationVmVerification";

	/**
	 * Only REPLICATION jobs pass assertSupportedJob; any other type throws, and the outer catch
	 * turns that into a failed step and a skipped result.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(new Job.TYPE[]{Job.TYPE.REPLICATION});

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		JobObjectRunContext jobObjectRunContext = request.getContext();
		JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();

		// An already set skip flag marks the step skipped before any host call is made.
		if (jobObjectRunContext.isSkipVmVerification()) {
			markVerificationSkipped(step);
			return RunJobObjectActionResponse.skipped();
		}

		try {
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			// Verification acts on the replica, which is the source object's target VM, not on the
			// source itself.
			VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
			ProxmoxHost host = gr.reattach(vm.getHost());

			try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
				// This becomes true only after the NIC update returns, so a failure before that
				// point leaves the VM unchanged and no rollback runs.
				boolean neededRevert = false;

				try {
					GetVirtualMachineConfigResponse initialConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
					JsonObject updateVmNetworkConfig = new JsonObject();

					// A VM with no NICs is neither booted nor verified, and the final state check
					// then decides the result.
					if (!initialConfigResponse.getVmConfig().getNetworks().isEmpty()){
						// Rebuild every NIC definition with the link down so the booted replica stays off the network
						for (VirtualNic virtualNic : initialConfigResponse.getVmConfig().getNetworks()){
							// Each entry starts from the NIC's uuid value and appends only the
							// non-blank options. Example: net0 with bridge vmbr0, tag 10 and no
							// firewall or rate becomes net0 =
							// "<uuid>,bridge=vmbr0,tag=10,link_down=1".
							String nicConfig = virtualNic.getUuid();
							if (!StringUtils.isEmptyWithTrim(virtualNic.getBridge())){
								nicConfig += ",bridge=" + virtualNic.getBridge();
							}
							if (!StringUtils.isEmptyWithTrim(virtualNic.getFirewall())){
								nicConfig += ",firewall=" + virtualNic.getFirewall();
							}
							if (!StringUtils.isEmptyWithTrim(virtualNic.getRate())){
								nicConfig += ",rate=" + virtualNic.getRate();
							}
							if (!StringUtils.isEmptyWithTrim(virtualNic.getTag())){
								nicConfig += ",tag=" + virtualNic.getTag();
							}
							nicConfig += ",link_down=1";
							updateVmNetworkConfig.addProperty(virtualNic.getName(), nicConfig);
						}

						// Wait until a pending snapshot deletion releases the VM lock
						int counter = 0;
						boolean isReady = false;
						// Polls up to 60 times, 5 seconds apart, which is about five minutes. Any
						// lock other than snapshot-delete, or no lock at all, counts as ready.
						while (!isReady && counter < 60) {
							GetVirtualMachineConfigResponse vmConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
							VirtualMachineConfig vmConfig = vmConfigResponse.getVmConfig();
							if (vmConfig.getLock() != null && vmConfig.getLock().equalsIgnoreCase("snapshot-delete")){
								Thread.sleep(5000L);
								counter++;
							} else {
								isReady = true;
							}
						}
						// This throw is caught by the inner catch while neededRevert is still
						// false, so nothing is rolled back.
						if (!isReady){
							throw new Exception("VM is locked by snapshot delete action");
						}
						service.updateVirtualMachine(host.getApiHostId(), vm.getVmId().toString(), updateVmNetworkConfig.toString());
						neededRevert = true;
						// Power-on comes after the config update, so the guest boots with its
						// links already down.
						service.powerOnVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()));
						counter = 0;
						// Polls up to 100 times, 3 seconds apart. Verification goes ahead even if
						// the VM still is not running after that.
						while (!virtualMachineService.isRunning(vm) && counter < 100) {
							Thread.sleep(3000);
							counter++;
						}
						// A null, zero or negative delay skips the extra wait.
						Integer delay = job.getJobOptions().getVmVerificationDelayInSeconds();
						if (delay != null && delay > 0) {
							Thread.sleep(delay * 1000);
						}

						// verifyVm records its outcome on the step, and the return at the end
						// reads that stored state.
						verifyVm(host, vm.getVmId(), vm, step, request.getJobObjectRunListener().getProgressListener());
					}

				} catch (Throwable t) {
					alerter.error(t);
					markVerificationFailed(step);
					// The finally block below still runs before this return, so a VM that was
					// already reconfigured is rolled back even on failure.
					return RunJobObjectActionResponse.skipped();
				} finally {
					// Roll the replica back to its latest savepoint to undo the NIC changes and the boot
					if (neededRevert){
						revertVm(service, vm.getVmId().toString(), host.getApiHostId(), getLatestSpUuidFromVm(vm));
					}
				}
			}

		} catch (Throwable t) {
			alerter.error(t);
			markVerificationFailed(step);
			return RunJobObjectActionResponse.skipped();
		}

		// The step is reattached so the state read is the one persisted by verifyVm or the mark
		// methods.
		return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(
				gr.reattach(step).getVerificationState()) ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
	}

    /**
     * Creates a plugin instance for each call, with a log service wired to both alerters, and
     * leaves the rollback to the plugin using the already open service.
     */
    private void revertVm(ProxmoxService service, String vmId, String nodeId, String snapshot) throws Exception {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        ProxmoxPlugin plugin = (ProxmoxPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.PROXMOX, pluginLogService);
        plugin.rollbackVmToSnapshot(service, nodeId, vmId, snapshot);
    }

	/**
	 * Reattaches the VM inside a read closure, so the savepoint uuid comes from a current copy and
	 * not from the instance loaded at the start of run.
	 */
	private String getLatestSpUuidFromVm(VirtualMachine vm) throws Exception {
		return (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {
				VirtualMachine virtualMachine = ReplicationVmVerification.this.gr.reattach(vm);
				return (T) virtualMachine.getLastSavepointUuid();
			}
		});
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 5;
	}

	@Override
	public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
		return LogicalStep.STEP.VM_VERIFICATION;
	}
}
