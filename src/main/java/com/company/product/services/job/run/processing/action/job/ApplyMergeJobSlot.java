package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the run, and after the job's run lock is released, merges into the job the job that a
 * merge asked for while it ran (kept in its merge slot); the slot is emptied first, as the merge
 * refuses a target whose slot is set.
 */
@Component(ApplyMergeJobSlot.BEAN_NAME)
@Scope("prototype")
public class ApplyMergeJobSlot extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplyMergeJobSlot";

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            Long jobId = request.getContext().getJob().getId();
            String[] mergeJobSlot = new String[1];
            gr.write(() -> {
                Job job = gr.get(Job.class, jobId);
                mergeJobSlot[0] = job.getMergeJobSlot();
                if (mergeJobSlot[0] != null) {
                    job.setMergeJobSlot(null);
                    gr.save(job);
                }
            });
            if (mergeJobSlot[0] == null) {
                return RunJobActionResponse.skipped();
            }
            jobService.mergeJob(new MergeJobServiceRequest(InventoryTypeService.getIdFromVid(mergeJobSlot[0]), jobId));
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
