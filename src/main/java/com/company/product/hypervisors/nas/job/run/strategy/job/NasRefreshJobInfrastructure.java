/*
 * Refreshes the discovery data for the distinct NAS file shares that a job's objects point at, as
 * one step of the main run. The run method returns early with a skipped result when the job
 * service says to skip. Otherwise it reads the job's share identifiers inside a gr read closure
 * and resolves each unique valid one to a share. It then hands the shares to the discovery
 * service, together with a stop listener tied to the run context. Refresh errors are only
 * reported, while any other error fails the step with retry disabled.
 */
package com.company.product.hypervisors.nas.job.run.strategy.job;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("NasRefreshJobInfrastructure")
@Scope("prototype")
public class NasRefreshJobInfrastructure extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "NasRefreshJobInfrastructure";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            // Checked before the job is read, so a skipped step touches neither the inventory nor
            // discovery.
            if (jobService.shouldSkipInfrastructureRefresh()) {
                return RunJobActionResponse.skipped();
            }

            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();

            Collection<SourceItem> fsList = collectFileShares(job);

            StopListener stopListener = createStopListener(jobRunContext);
            // An exception from the refresh is reported and swallowed, so the step still ends as
            // succeeded or stopped.
            try {
                hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(fsList, stopListener, job));
            } catch (Exception e) {
                alerter.error(e);
            }

            // The result depends on the stop flag as it stands after the refresh.
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);

            // Any other failure, such as one while collecting shares, ends the step as failed and
            // marks it as not retryable.
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    private Collection<SourceItem> collectFileShares(final Job initialJob) throws Exception {
        // The job is reattached and its objects are traversed inside the gr read closure, not on
        // the caller's instance.
        return (Collection<SourceItem>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Map<String, NasFileShare> fileShareMap = new HashMap<>();
                // This loop removes duplicates by source vid. For example, objects with vids A, A
                // and B give two lookups and two shares. A vid that resolves to null is not
                // stored, so it is looked up again each time it repeats.
                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();
                    if (fileShareMap.containsKey(sourceVid)) {
                        continue;
                    }
                    NasFileShare fs = resolveFileShare(sourceVid);
                    if (fs != null) {
                        fileShareMap.put(sourceVid, fs);
                    }
                }

                // Returns the map's values view; HashMap gives no ordering for the shares.
                return (T) fileShareMap.values();
            }
        });
    }

    private NasFileShare resolveFileShare(String fsId) {
        NasFileShare fs = null;

        // A vid that fails validation is treated as having no share, and no inventory lookup is
        // made for it.
        if (ValidationUtils.isValidVid(fsId)) {
            fs = InventoryUtils.get(gr, fsId);
        }

        return fs;
    }

    private StopListener createStopListener(JobRunContext jobRunContext) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                // Reads the context on every call, so a stop requested during the refresh is seen
                // by the discovery service.
                return jobRunContext.isStopped();
            }
        };
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // A fixed weight of 1 is returned whatever the context.
        return 1;
    }
}
