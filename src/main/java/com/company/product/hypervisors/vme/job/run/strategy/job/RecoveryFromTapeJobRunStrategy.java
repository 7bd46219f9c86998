/*
 * Supplies the action sequence for VME jobs that recover virtual machines from tape. When the bean
 * is initialized, it registers itself for the RECOVERY_VMS_FROM_TAPE job type and VME, and its one
 * override builds new actions under the tape-to-VM recovery activity. The lock, job-state and
 * local-executable actions are single instances shared by the main-run and post-run lists. The
 * override takes no run context, so the same sequence is built for every run.
 */
package com.company.product.hypervisors.vme.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.tape.AbstractRecoveryFromTapeJobRunStrategy;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmeRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    /**
     * This follows the same self-registration pattern as the other VME strategies, with the
     * container-managed bean looked up by its own name.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.VME, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        // All tape recovery actions are created under this activity.
        final EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        // These three actions are each reused in both phases; every other action is a new instance
        // used once.
        JobAction lockJob = create(activity, "LockJob");
        JobAction declareJobState = create(activity, "DeclareJobState");
        JobAction runLocalExec = create(activity, "RunLocalExecutable");

        // The tape cartridge execution order is created right after the execution steps and before
        // the job state is declared. Unlike backup, there is no transporter load or storage
        // refresh, and infrastructure refresh keeps its default skip setting. In the post run, the
        // cartridge is ejected and tape resources are unlocked before the report; the lock action
        // comes second to last, and the save slot is applied last.
        return new GetJobActionsResponse(CollectionUtils.arl(new SupportsMainRun[]{
                /*** Main Run ***/
                (SupportsMainRun) lockJob,//lock job
                (SupportsMainRun) create(activity, "CreateExecutionSteps"),//create execution steps
                (SupportsMainRun) create(activity, "CreateTapeCartridgeExecutionOrder"),//create tape cartridge execution order
                (SupportsMainRun) declareJobState,//declare job state
                (SupportsMainRun) runLocalExec,//run local executable
                (SupportsMainRun) create(activity, "RefreshJobVirtualInfrastructure"),//refresh job inventory node
                (SupportsMainRun) create(activity, "CreatePluginJobServiceInstance"),//create job's plugin instance
                (SupportsMainRun) create(activity, "RunExecutionSteps")//run execution steps
        }), CollectionUtils.arl(new SupportsPostRun[]{
                /*** Post Run ***/
                (SupportsPostRun) create(activity, "ApplyJobEditChanges"),//apply job changes
                (SupportsPostRun) create(activity, "EjectTapeCartridge"),//eject tape cartridge
                (SupportsPostRun) create(activity, "UnlockTapeResources"),//unlock tape resources
                (SupportsPostRun) runLocalExec,//run local executable
                (SupportsPostRun) declareJobState,//declare job state
                (SupportsPostRun) create(activity, "SendJobReport"),//send job report
                (SupportsPostRun) lockJob,//lock job
                (SupportsPostRun) create(activity, "ApplySaveSlot")//apply save slot
        }));
    }

}
