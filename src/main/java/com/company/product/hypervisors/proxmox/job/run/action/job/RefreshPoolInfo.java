/*
 * Job action that refreshes every pool targeted by the job's objects during the main run and does
 * nothing in the post-run phase. Pool vids are gathered in one read on gr after reattaching the
 * job, with duplicates and nulls dropped, and each pool is then looked up and refreshed through
 * PoolService. The stop flag is checked between pools. Errors are reported through alerter, and
 * the action reports success even when some or all refreshes fail.
 */
package com.company.product.hypervisors.proxmox.job.run.action.job;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each lookup from the Spring container yields a new instance.
 */
@Component(RefreshPoolInfo.BEAN_NAME)
@Scope("prototype")
public class RefreshPoolInfo extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "RefreshPoolInfo";
    
    @Autowired
    private PoolService poolService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return doRefresh(request.getContext());
    }
    
    /**
     * The main run has weight 1, while the post run below has weight 0 because it only skips.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return RunJobActionResponse.skipped();
    }
    
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 0;
    }

    /**
     * Checks for a stop before each pool, so a stop mid-loop returns stopped and leaves the
     * remaining pools unrefreshed while keeping earlier ones. The outer catch covers failures
     * while collecting the pool list and still returns succeeded.
     */
    private RunJobActionResponse doRefresh(JobRunContext jobRunContext) {
        try {
            Collection<String> poolVidList = collectUsedPools(jobRunContext.getJob());
            for (String poolVid : poolVidList) {
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    // A vid with no inventory entry yields null and is skipped rather than failing
                    // the run.
                    ProxmoxPool pool = (ProxmoxPool) InventoryUtils.get(gr, poolVid);
                    if (pool == null) {
                        continue;
                    }
                    poolService.refresh(pool);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.succeeded();
        }
    }

    /**
     * The job is reattached inside the read closure so its objects can be walked within that read.
     * The set removes duplicates: objects targeting pools A, A and B yield {A, B}. Iteration order
     * is unspecified.
     */
    private Collection<String> collectUsedPools(final Job initialJob) throws Exception { 
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Set<String> usedPools = new HashSet<String>(5);
                for (JobObject jo : job.getObjects()) {
                    if (jo.getTargetPoolVid() != null) {
                        usedPools.add(jo.getTargetPoolVid());
                    }
                }
                // Unchecked cast to the caller's type, which here is the Collection<String>
                // returned to doRefresh.
                return (T) usedPools;
            }
        });
    }

}
