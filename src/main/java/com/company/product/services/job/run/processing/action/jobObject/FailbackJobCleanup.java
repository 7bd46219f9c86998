package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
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
 * Before a failback overwrites the original VM, drops the change tracking state that the
 * replication job keeps for it, so that the replication's next run starts anew from the VM as the
 * failback leaves it.
 */
@Component(FailbackJobCleanup.BEAN_NAME)
@Scope("prototype")
public class FailbackJobCleanup extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FailbackJobCleanup";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);
            return cleanupReplicationJobObject(request.getContext().getReplicationJobObject())
                    ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Drops the state of the replication job object; false when there is none. Shared with the
     * site recovery form.
     */
    public boolean cleanupReplicationJobObject(JobObject replicationJobObject) throws Exception {
        if (replicationJobObject == null) {
            return false;
        }
        Job replicationJob = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.reattach(replicationJobObject).getJob();
            }
        });
        jobOperationUtilityService.cleanupCustomStateSync(replicationJob, replicationJobObject);
        return true;
    }
}
