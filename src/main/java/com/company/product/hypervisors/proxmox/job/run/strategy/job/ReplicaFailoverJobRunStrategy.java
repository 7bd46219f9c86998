/*
 * Supplies the action sequence for Proxmox replica failover jobs, registered with the job runner
 * under REPLICA_FAILOVER and PROXMOX when the bean is built. Its lists have no transporter-load,
 * infrastructure-refresh or inaccessible-transporter action. The post run ends with lockJob and
 * ApplySaveSlot. lockJob, refreshStorageInfo, declareJobState and runLocalExecutable are single
 * instances used in both phases.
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

@Component("ProxmoxReplicaFailoverJobRunStrategy")
public class ReplicaFailoverJobRunStrategy extends AbstractJobRunStrategy {
    /**
     * Registers the bean fetched by its own name, so the runner holds the container-managed
     * instance.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.PROXMOX, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Every action here is created for the RECOVER_VM activity.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_VM;
        JobAction lockJob = create(type, "LockJob");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable= create(type, "RunLocalExecutable");
        // ApplyJobEditChanges is created inline, without configuration, and joins only the post
        // run, where it comes first. Every cast here fails while the lists are built if an action
        // lacks its phase interface.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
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
