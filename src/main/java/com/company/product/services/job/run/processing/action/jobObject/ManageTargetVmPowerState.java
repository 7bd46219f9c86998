package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers on the VM that a replica failover or failback leaves running (the target of the job
 * object) when the job asks for it; otherwise the VM keeps the state it was left in.
 */
@Component(ManageTargetVmPowerState.BEAN_NAME)
@Scope("prototype")
public class ManageTargetVmPowerState extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ManageTargetVmPowerState";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REPLICA_FAILBACK);

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            return powerOnTargetVm(job.getJobOptions().getPowerVmsOn(), request.getContext().getSourceObject())
                    ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Powers on the target of the object when the power-on option is set; false when there is
     * nothing to do. Shared with the site recovery form, which passes the option of its action.
     */
    public boolean powerOnTargetVm(Boolean powerVmsOn, SourceObject sourceObject) throws Exception {
        String targetVid = gr.reattach(sourceObject).getTargetVid();
        if (!Boolean.TRUE.equals(powerVmsOn) || targetVid == null) {
            return false;
        }
        return changePowerState(targetVid, true);
    }

    /**
     * Brings the VM to the power state asked for, read afresh from the hypervisor; false when it is
     * in that state already.
     */
    public boolean changePowerState(String vmVid, boolean powerOn) throws Exception {
        VirtualMachine vm = InventoryUtils.getExisting(gr, vmVid);
        hypervisorDiscoveryService.refreshVmPowerState(vm, null);
        vm = InventoryUtils.getExisting(gr, vmVid);
        if ((vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON) == powerOn) {
            return false;
        }
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, powerOn));
        return true;
    }
}
