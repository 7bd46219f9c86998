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
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            if (!Boolean.TRUE.equals(job.getJobOptions().getPowerVmsOn()) || sourceObject.getTargetVid() == null) {
                return RunJobObjectActionResponse.skipped();
            }
            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            hypervisorDiscoveryService.refreshVmPowerState(vm, null);
            vm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            if (vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                return RunJobObjectActionResponse.skipped();
            }
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, true));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
