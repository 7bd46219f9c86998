package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * First action of a replica failback job object to the original location: fills the job object
 * with the target of the failback. When the replica still belongs to a replication job, the target
 * is the source VM of that job's object; otherwise the original location recorded on the replica.
 * A failback to a new location keeps the target the user set.
 */
public abstract class AbstractFailbackInitJobObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            if (job.getJobOptions().getTargetLocationType() != JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
                return RunJobObjectActionResponse.skipped();
            }
            JobObject replicationJobObject = request.getContext().getReplicationJobObject();
            if (replicationJobObject != null && replicationJobObject.getSourceVid() != null) {
                collectInformationFromReplicationJob(request, replicationJobObject.getSourceVid());
            } else {
                collectInformationFromOriginalInfo(request);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    /**
     * Sets the failback target from the original location recorded on the replica VM.
     */
    public abstract void collectInformationFromOriginalInfo(RunJobObjectActionRequest request) throws Exception;

    /**
     * Sets the failback target to the given VM, the source of the replication job the replica
     * comes from.
     */
    public abstract void collectInformationFromReplicationJob(RunJobObjectActionRequest request, String sourceVid) throws Exception;
}
