/*
 * Supplies the action sequence for Proxmox replica failback jobs, registered with the job runner
 * under REPLICA_FAILBACK and PROXMOX when the bean is built. Its main run puts declareJobState
 * ahead of lockJob and refreshes the virtual infrastructure without the skip flag the backup
 * strategy sets. The post run ends with lockJob and ApplySaveSlot. Actions held in local variables
 * are single instances placed in both lists, except applyJobEditChanges, so each of those runs in
 * both phases.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("ProxmoxReplicaFailbackJobRunStrategy")
public class ReplicaFailbackJobRunStrategy extends AbstractJobRunStrategy {
    /**
     * Looks the bean up by its own name, so the registered strategy is the container-managed
     * instance.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICA_FAILBACK, CommonConstants.HvType.PROXMOX, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Every action is created for the FAILBACK activity.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FAILBACK;
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable= create(type, "RunLocalExecutable");
        // Created once but placed only in the post run, and no change types are configured on it.
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // The casts to SupportsMainRun and SupportsPostRun happen while these lists are built, so
        // an action missing a phase interface fails before the job runs.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                ));
    }
}
