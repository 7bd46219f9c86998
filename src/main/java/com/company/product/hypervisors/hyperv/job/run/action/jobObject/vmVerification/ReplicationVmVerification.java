/*
 * Checks that a replicated VM on a Hyper-V host boots, then puts it back, for replication jobs
 * only. run resolves the replica VM and its HypervService inside a read closure, changes the
 * enabled state of its Ethernet port settings, and requests the Running state. A zero result leads
 * to runVmVerification; a non-zero result or any throwable raises an EventError145 alarm and marks
 * the step failed. Whenever the VM was resolved, the finally block requests the stop state and
 * then applies the newest snapshot, each guarded on its own so one failing does not skip the
 * other.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Job object run action for replication jobs used to verify the VM boots up and is usable.
 *
 */
@Component(ReplicationVmVerification.BEAN_NAME)
@Scope("prototype")
public class ReplicationVmVerification extends AbstractVmVerificationAction
{
    /**
     * Bean name.
     */
    public static final String BEAN_NAME = "HypervReplicationVmVerification";

    /**
     * Only replication jobs pass assertSupportedJob in run; any other type throws there and takes
     * the failure path.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
        CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
    {
        JobObjectRunContext jobObjectRunContext = request.getContext();

        JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        // check if verification should be skipped
        if (jobObjectRunContext.isSkipVmVerification())
        {
            // When verification is skipped, nothing is resolved or started, so the finally cleanup
            // has nothing to do for this case.
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }
        Identifiable srcInfo = jobObjectRunContext.getSrcInfo();

        // Declared outside the try so the finally block can tell whether a VM was resolved; it
        // stays null if reattach, the type check or resolution throws, and then no stop or revert
        // is attempted.
        Pair<Msvm_ComputerSystem, HypervService> vmInfo = null;
        Job outerLinkOnJob = null;
        try
        {
            Job job = gr.reattach(jobObjectRunContext.getJob());

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // Set only after the type check passes, so a job that fails reattach or has an
            // unsupported type reaches fireError145Alarm as null.
            outerLinkOnJob = job;

            vmInfo = resolveScreenshotTarget(jobObjectRunContext.getSourceObject());
            Msvm_ComputerSystem hypervVm = vmInfo.getOne();
            HypervService hypervService = vmInfo.getTwo();
            // edit the enabled state of the VM's network adapters before starting it
            reconfigureNetworkCards(hypervVm, hypervService);

            // Put VM into RunningState state
            int result = hypervVm.requestStateChange(
                /* Running */
                2);

            // Only a zero return counts as a successful start; any other code skips verification
            // and raises the alarm directly.
            if (result == 0)
            {
                runVmVerification(job, request.getJobObjectRunListener(), srcInfo, step, hypervVm, hypervService);
            } else
            {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
                markVerificationFailed(step);
            }

        } catch (Throwable t)
        {
            // Any throwable from reattach, resolution, network reconfiguration, the state change
            // or verification ends here, and the finally block still cleans up a resolved VM.
            alerter.error(t);

            // Kept in its own try so a failure while building or sending the alarm is logged
            // instead of escaping the catch and skipping markVerificationFailed.
            fireError145Alarm(srcInfo, outerLinkOnJob);

            markVerificationFailed(step);
        } finally
        {
            // stop the VM and revert it even if verification did not succeed
            if (vmInfo != null)
            {
                Msvm_ComputerSystem hypervVm = vmInfo.getOne();
                HypervService hypervService = vmInfo.getTwo();
                // The stop request and the revert each have their own try, so a failed stop is
                // logged and the revert is still attempted.
                try
                {
                    // Put VM into stopped state
                    hypervVm.requestStateChange(
                        /* Disabled */
                        3);
                } catch (HypervException e)
                {
                    alerter.error(e);
                }

                try
                {
                    revertToLatestSnapshot(hypervVm, hypervService);
                } catch (HypervException e)
                {
                    alerter.error(e);
                }
            }
        }

        // The outcome comes from a freshly reattached step, not a local flag: SUCCEEDED maps to
        // succeeded, and every other state, including a failure marked above, maps to skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState()) ?
            RunJobObjectActionResponse.succeeded() :
            RunJobObjectActionResponse.skipped();
    }

    /**
     * job may be null when the failure came before the type check passed; any exception while
     * raising the alarm is logged and swallowed.
     */
    private void fireError145Alarm(Identifiable srcInfo, Job job)
    {
        try
        {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
        } catch (Exception e)
        {
            alerter.error(e);
        }
    }

    /**
     * Applies the newest snapshot and does nothing when the VM has none. The list is sorted in
     * place by creation time, with entries lacking a time placed before dated ones, and the last
     * element is taken; for example snapshots at 10:00, at 12:00 and one without a time sort as
     * [no time, 10:00, 12:00], so the 12:00 snapshot is applied.
     */
    private void revertToLatestSnapshot(Msvm_ComputerSystem hypervVm, HypervService hypervService)
        throws HypervException
    {
        List<Msvm_VirtualSystemSettingData> snapshots = hypervVm.getSnapshots();
        if (!snapshots.isEmpty())
        {
            snapshots.sort((snap1, snap2) -> {
                if (snap1.getCreationTime() == null)
                {
                    return -1;
                }
                if (snap2.getCreationTime() == null)
                {
                    return 1;
                }
                DateTime snapshot1Date = new DateTime(snap1.getCreationTime());
                DateTime snapshot2Date = new DateTime(snap2.getCreationTime());
                return snapshot1Date.compareTo(snapshot2Date);
            });
            Msvm_VirtualSystemSettingData snapshot = snapshots.get(snapshots.size() - 1);

            String savepointUuid = snapshot.getInstanceID();

            Msvm_VirtualSystemSnapshotService snapshotService = hypervService.getVirtualSystemSnapshotService();

            snapshotService.applySnapshot(InstanceId.fromInstanceId(savepointUuid));
        }
    }

    /**
     * Sets the enabled state to 3 on every setting that reports resource type 33 and is an
     * Msvm_EthernetPortAllocationSettingData, then submits them together in one
     * modifyResourceSettings call. No call is made when there is no such device, and a failure
     * propagates to run's catch before the VM is started.
     */
    private void reconfigureNetworkCards(Msvm_ComputerSystem hypervVm, HypervService hypervService)
        throws HypervException
    {
        List<CIM_ResourceAllocationSettingData> modifiedList = new ArrayList<>();
        List<? extends CIM_ResourceAllocationSettingData> devices = hypervVm.getAllResourceAllocationSettingData();
        for (CIM_ResourceAllocationSettingData device : devices)
        {
            // resource type 33: Ethernet connection
            if (33 == device.getResourceType().intValue() && device instanceof Msvm_EthernetPortAllocationSettingData)
            {
                ((Msvm_EthernetPortAllocationSettingData) device).setEnabledState(3);
                modifiedList.add(device);
            }
        }

        if (!modifiedList.isEmpty())
        {
            Msvm_VirtualSystemManagementService vms = hypervService.getVirtualSystemManagementService();
            vms.modifyResourceSettings(modifiedList.toArray(new CIM_ResourceAllocationSettingData[modifiedList.size()]));
        }
    }

    /**
     * Inside a read closure, reattaches the source object, loads its target vid from inventory as
     * a VirtualMachine, builds a HypervService for that VM's host, and wraps the Hyper-V VM by its
     * UUID. The pair holds the VM first and the service second, matching how run unpacks it.
     */
    private Pair<Msvm_ComputerSystem, HypervService> resolveScreenshotTarget(
        final SourceObject sourceObject) throws Exception
    {
        return gr.readAndReturn(new ExecuteAndReturnClosure()
        {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception
            {
                SourceObject localSourceObject = gr.reattach(sourceObject);
                VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, localSourceObject.getTargetVid());

                HypervHost targetLu = vm.getHost();
                HypervService hypervService = HypervUtils.createHypervService(gr, targetLu);
                Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm.getUuid(), hypervService);
                return (T) new ImmutablePair<>(hypervVm, hypervService);
            }
        });
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        // Fixed weight; the context is not consulted.
        return 5;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType)
    {
        // The same finish step is returned for any job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }

}
