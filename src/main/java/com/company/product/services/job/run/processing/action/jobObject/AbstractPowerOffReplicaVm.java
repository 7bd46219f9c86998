/*
 * Powers off the replica VM whose vid a subclass supplies, but only when the job's options ask for
 * source VMs to be powered off. The steps are: check the job type, check that option, load the VM,
 * refresh its power state and reload it, then record that state in the job-object context. The VM
 * is powered off only when the context reports it as on. Errors are logged and returned as failed
 * responses instead of being thrown, with the retry flag set by where the error happened.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.logging.Alerter;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Attempts to power off replica VM
 * Does not throw any exceptions if cannot power off VM; failures are reported in the response
 *
 */
public abstract class AbstractPowerOffReplicaVm extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job= request.getContext().getJob();
            // Subclasses that return null or an empty set accept any job type. If the assertion
            // throws, the outer catch turns it into a failure that cannot be retried.
            if(getSupportedJobTypes()!=null && !getSupportedJobTypes().isEmpty())
                assertSupportedJob(job, getSupportedJobTypes());

            // When the option is off, the VM is never loaded and the action is skipped.
            boolean isPowerOffSourceVm= job.getJobOptions().getPowerSourceVmsOff();
            if(!isPowerOffSourceVm)
                return RunJobObjectActionResponse.skipped();

            String sourceVid= getSourceVid(request);
            VirtualMachine vm= (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid );
            try {
                hypervisorDiscoveryService.refreshVmPowerState(vm, null);
                // The VM is reloaded after the refresh so that the power state read below is the
                // refreshed value, not the one loaded before.
                vm= (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid );
            }
            catch (Throwable t){
                this.alerter.warn(t);
                // If the refresh fails but the stored state is ON, execution falls through and
                // powers off using the cached state. Any other stored state returns a failure that
                // can be retried.
                if (vm.getPowerState() != VmSummaryProvider.POWER_STATE.ON)
                    return RunJobObjectActionResponse.failed(t).setCanRetry(true);
            }
            // The state is stored in the context first, because the decision on the next line is
            // read back from the context, not from the VM.
            request.getContext().setReplicaVmPowerState(vm.getPowerState());
            if (request.getContext().isReplicaVmPowerOn()){
                powerOffVm(vm);
                return  RunJobObjectActionResponse.succeeded();
            }
            else {
                return RunJobObjectActionResponse.skipped();
            }
        }
        catch (Throwable t){
            alerter.error(t);
            // Errors here, including the type assertion and the power-off call, are marked as not
            // retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    private void powerOffVm(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        // false in the request asks the hypervisor for the powered-off state.
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
    }

    protected abstract String getSourceVid(RunJobObjectActionRequest request);

    protected abstract Set<Job.TYPE> getSupportedJobTypes();
}
