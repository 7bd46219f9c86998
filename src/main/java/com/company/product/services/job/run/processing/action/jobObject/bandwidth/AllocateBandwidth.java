package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Allocates the job object's share of the throttled bandwidth before its data copy, and releases it
 * once the main run of the object is over, whatever its outcome.
 */
@Component(AllocateBandwidth.BEAN_NAME)
@Scope("prototype")
public class AllocateBandwidth extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "AllocateBandwidth";

    @Autowired
    private JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    /**
     * Set by the main run, so that stop and cleanup release the allocation it made.
     */
    private volatile String requestUuid;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        requestUuid = JobRunAllocateBandwidthService.createRequestUuid(request.getParentContext(), request.getContext());
        return jobRunAllocateBandwidthService.run(request, requestUuid);
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        return jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, requestUuid);
    }

    @Override
    public MODE getCleanupMode() {
        return MODE.ALWAYS;
    }

    @Override
    public void stop() {
        jobRunAllocateBandwidthService.stop(requestUuid);
    }
}
