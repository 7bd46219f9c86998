/*
 * Runs the file-system-structure collection step of a backup job for one source object, either a
 * virtual machine or a physical machine. run checks the job type and the job's
 * file-system-structure option, then loads the source VM. It reads the AgentHolder state an
 * earlier action left in the run context to decide the OS, whether an agent is present and whether
 * the machine can be reached. It then picks credentials and an SSH port and asks
 * FileSystemStructureService to prepare the collect action; on success it stores a
 * FileSystemStructureState in the context. Every unmet condition or thrown error ends in a skipped
 * response, and cleanup does nothing.
 */
package com.company.product.services.job.run.processing.action.jobObject.fss;

import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.fss.core.FileSystemStructureService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError106;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError109;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup from the Spring container a new instance. Per-run data travels
 * through the JobObjectRunContext, not through fields.
 */
@Component(FileSystemStructureAction.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FileSystemStructureAction extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "FileSystemStructureAction";

    /**
     * Checked at the start of run; anything thrown by that check is caught below and turned into a
     * skipped result with an alarm.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Autowired
    private FileSystemStructureService fileSystemStructureService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Resolved once, when the class is initialised, so every instance shares the same localized
     * title.
     */
    private static final String ACTION_NAME = Lang.get("services.job.fss.title");

    /**
     * Each check that fails returns skipped, usually after raising a warning alarm; only the final
     * path returns succeeded. The checks run in this order: option selected, installed-agent host
     * present, agent failure reason, Windows agent availability, power state, IP address, and then
     * the collect-service result.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        boolean isPhysical = job.getHvType() == CommonConstants.HvType.PHYSICAL;
        VirtualMachine sourceVm = null;
        boolean useInstalledVmAgentsEnabled = job.getJobOptions()
                .getUseInstalledVmAgents() == JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED;


        // Built before the try block because the catch block also needs it for its alarm.
        JobTypeDescriptor descriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, job.getHvType());

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            ProgressListener pl = request.getJobObjectRunListener().getProgressListener();

            // If loading throws, sourceVm stays null and the catch block reports the name as
            // "N/A".
            sourceVm = (VirtualMachine) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine inner = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    // The address list handled here is the one the later empty-address check reads
                    // from the returned VM.
                    gr.initialize(inner.getIpAddresses());
                    gr.initialize(inner.getVirtualDisks());
                    return (T) inner;
                }
            });
            String vmName = sourceVm.getName();
            // Checked only after the VM is loaded so that the skip message can name the VM; a null
            // option counts as not selected.
            if (!Boolean.TRUE.equals(job.getJobOptions().getFileSystemStructure())) {
                alerter.l7info("services.job.fss.skipped", vmName, "not selected option");
                return RunJobObjectActionResponse.skipped();
            }

            TransporterHost vmAgent = null;
            if (useInstalledVmAgentsEnabled) {
                vmAgent = transporterService.getByVmVid(sourceObject.getSourceVid());
            }

            // With installed VM agents enabled, a transporter host registered for this VM id is
            // required, otherwise the step is skipped without an alarm.
            if (useInstalledVmAgentsEnabled && vmAgent == null) {
                alerter.l7info("services.job.fss.skipped", vmName, "credentials and vm agent not selected");
                return RunJobObjectActionResponse.skipped();
            }

            // Skips only when a holder exists, has no HostInfo and records a reason. A holder with
            // no reason falls through with isAgentInstalled false.
            AgentHolder agentHolder = jobObjectRunContext.getActionState(AgentHolder.class);
            boolean isAgentInstalled = (agentHolder != null && agentHolder.getHostInfo() != null);
            if (agentHolder != null && !isAgentInstalled && agentHolder.getReason() != null) {
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME, vmName, agentHolder.getReason(), descriptor));
                return RunJobObjectActionResponse.skipped(agentHolder.getReason());
            }

            // Unknown VM OS type is resolved from the agent's host info. For example, UNKNOWN with
            // an agent reporting WINDOWS gives true, and UNKNOWN with no agent gives false, so the
            // machine is then treated as Linux. A known type is compared with WINDOWS directly.
            boolean isWindows = VirtualMachine.OS_TYPE.UNKNOWN.equals(sourceVm.getOsType()) ? isAgentInstalled && HostInfo.OS_TYPE.WINDOWS.equals(agentHolder.getHostInfo().getOsType()) : VirtualMachine.OS_TYPE.WINDOWS.equals(sourceVm.getOsType());
            // A Windows virtual machine can only be handled through an installed agent or a
            // transporter host. Without either, the reason and alarm come from
            // getInstallAgentErrorReason.
            if (isWindows && !isAgentInstalled && !isPhysical && vmAgent == null) {
                String errorReason = getInstallAgentErrorReason(agentHolder, vmName, descriptor);
                return RunJobObjectActionResponse.skipped(errorReason);
            }

            VmSummaryProvider.POWER_STATE powerState = sourceVm.getPowerState();

            // Only non-Windows virtual machines must be powered on here. A null power state is
            // reported as "N/A" in the EventError106 alarm.
            if (!isWindows && !isPhysical && !VmSummaryProvider.POWER_STATE.ON.equals(powerState)) {
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError106(ACTION_NAME,
                                                                                            vmName,
                                                                                            powerState == null
                                                                                                    ? Lang.get("common.na")
                                                                                                    : powerState.name(),
                                                                                            descriptor));
                return RunJobObjectActionResponse.skipped();
            }

            // Unlike the power check, this also applies to physical Linux machines, since
            // isPhysical is not tested.
            if (!isWindows && sourceVm.getIpAddresses().isEmpty()) {
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME,
                                                                                              vmName,
                                                                                              Lang.get("notification.error105.reason.no.ipaddress",
                                                                                                        vmName),
                                                                                              descriptor));
                return RunJobObjectActionResponse.skipped();
            }

            FileSystemStructureStateResponse response;
            Credential credential;
            // Default SSH port, replaced only when the physical discovery item defines its own.
            int sshPort = 22;
            // For a physical Linux machine without installed agents, both the credentials and the
            // SSH port come from the machine's discovery item.
            if (isPhysical && !isWindows && !useInstalledVmAgentsEnabled) {
                PhysicalDiscoveryItem di = getPhysicalDiscoveryItem(sourceObject.getSourceVid());
                // A null item means no physical machine is stored under this id, or it has no
                // discovery item; both are reported as an invalid OS configuration.
                if (di == null) {
                    String errorReason = Lang.get("notification.error105.reason.invalid.os.configuration");
                    alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME,
                                                                                                  vmName,
                                                                                                  errorReason,
                                                                                                  descriptor));
                    return RunJobObjectActionResponse.skipped(errorReason);
                }
                credential = (Credential) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) physicalDiscoveryItemService.getCredentials(FileSystemStructureAction.this.gr.reattach(di));
                    }
                });
                if (di.getSshPort() != null) {
                    sshPort = di.getSshPort();
                }
            } else {
                // Otherwise the credential id comes from the transporter host when agents are
                // enabled, else from the source object's file-system-structure credential.
                credential = (Credential) InventoryUtils.get(gr, useInstalledVmAgentsEnabled ? vmAgent.getCredentialVid() : sourceObject.getFileSystemStructureCredentialVid());
            }

            // In agent mode, the credential looked up above is replaced by a PASSWORD credential
            // with null username and password before the service call. The agent overload also
            // takes no run context or port.
            if (useInstalledVmAgentsEnabled) {
                credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(null).setPassword(null);
                response = fileSystemStructureService.prepareCollectAction(vmAgent, credential, pl, isWindows);
            } else {
                response = fileSystemStructureService.prepareCollectAction(sourceVm, credential, pl, jobObjectRunContext, isWindows, sshPort);
            }

            // Both branches skip with the service's error message. Insufficient permissions
            // additionally raises an EventError109 alarm.
            if (!response.isAvailable()) {
                if (response.isInsufficientPermissions()) {
                    alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
                            new EventError109(ACTION_NAME, vmName));
                    return RunJobObjectActionResponse.skipped(response.getErrorMessage());
                }
                return RunJobObjectActionResponse.skipped(response.getErrorMessage());
            }

            // The state is tagged WINDOWS or LINUX from isWindows, so a physical or unknown-OS
            // machine without a Windows signal is recorded as LINUX.
            FileSystemStructureState state = FileSystemStructureUtils.toFileSystemStructureState(response);
            state.setOsType(isWindows ? FileSystemStructureState.OS_TYPE.WINDOWS : FileSystemStructureState.OS_TYPE.LINUX);
            // Stored in the run context, where later actions of this job object can read it.
            jobObjectRunContext.addActionState(state);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Programming-type errors get a generic message and other errors keep their own text.
            // For example, a NullPointerException yields the "unexpected" text, while any other
            // exception yields Utils.getMessage(t).
            String errorReason = isInternalError(t)
                    ? Lang.get("notification.error105.reason.unexpected")
                    : Utils.getMessage(t);
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME,
                                                                                          sourceVm == null
                                                                                                  ? Lang.get("common.na")
                                                                                                  : sourceVm.getName(),
                                                                                          errorReason,
                                                                                          descriptor));
            return RunJobObjectActionResponse.skipped(errorReason);
        }
    }

    /**
     * Nothing is held between main run and cleanup, so cleanup always succeeds.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Weight 1 when the option is selected, otherwise 0. Other skip conditions are not considered,
     * so a weighted run may still end skipped.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    /**
     * Same rule as getRunWeight, so main and cleanup runs are weighted alike.
     */
    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    /**
     * A null file-system-structure option gives false, matching the skip check in run.
     */
    private boolean willRun(JobObjectRunContext jobObjectRunContext) {
        Job job = gr.reattach(jobObjectRunContext.getJob());
        return Boolean.TRUE.equals(job.getJobOptions().getFileSystemStructure());
    }

    /**
     * Returns null when no PhysicalMachine exists for the id; the caller treats that as an invalid
     * OS configuration.
     */
    private PhysicalDiscoveryItem getPhysicalDiscoveryItem(final String machineVid) throws Exception {
        return (PhysicalDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                PhysicalMachine pm = (PhysicalMachine) InventoryUtils.get(gr,machineVid);
                return pm == null ? null : (T) gr.reattach(pm.getDiscoveryItem());
            }
        });
    }

    /**
     * instanceof also matches subclasses, for example ArrayIndexOutOfBoundsException or
     * NumberFormatException.
     */
    private static boolean isInternalError(Throwable t) {
        return t instanceof NullPointerException
                || t instanceof ClassCastException
                || t instanceof IndexOutOfBoundsException
                || t instanceof IllegalStateException
                || t instanceof IllegalArgumentException;
    }

    /**
     * Always raises exactly one alarm and returns its reason. A holder whose power state is OFF or
     * SUSPENDED gives EventError106 with a VM-turned-off reason. A null holder, or any other power
     * state, gives EventError105 with the invalid-OS-configuration reason.
     */
    private String getInstallAgentErrorReason(AgentHolder agentHolder, String vmName, JobTypeDescriptor descriptor) {
        String errorReason;
        if (agentHolder != null && (VmSummaryProvider.POWER_STATE.OFF.equals(agentHolder.getPowerState()) || VmSummaryProvider.POWER_STATE.SUSPENDED.equals(agentHolder.getPowerState()))) {
            // Vm turned off or suspended
            errorReason = Lang.get("services.job.fss.error.vm.turn.off", vmName, descriptor.getSourceObject(false));
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError106(ACTION_NAME,
                                                                                          vmName,
                                                                                          agentHolder.getPowerState().name(),
                                                                                          descriptor));
        } else {
            errorReason = Lang.get("notification.error105.reason.invalid.os.configuration");
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME,
                                                                                          vmName,
                                                                                          errorReason,
                                                                                          descriptor));
        }
        return errorReason;
    }
}
