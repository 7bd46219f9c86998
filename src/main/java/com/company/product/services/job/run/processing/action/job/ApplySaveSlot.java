package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.serialization.SerializationUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the run, and after the job's run lock is released, saves the edit that was made while the
 * job ran and kept in its save slot; the slot is emptied first, so that a failing save is not
 * retried on every run.
 */
@Component(ApplySaveSlot.BEAN_NAME)
@Scope("prototype")
public class ApplySaveSlot extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplySaveSlot";

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            Long jobId = request.getContext().getJob().getId();
            String[] saveSlot = new String[1];
            gr.write(() -> {
                Job job = gr.get(Job.class, jobId);
                saveSlot[0] = job.getSaveSlot();
                if (saveSlot[0] != null) {
                    job.setSaveSlot(null);
                    gr.save(job);
                }
            });
            if (saveSlot[0] == null) {
                return RunJobActionResponse.skipped();
            }
            JobDto dto = SerializationUtils.getSharedGsonInstance().fromJson(saveSlot[0], JobDto.class).setEditRunningJob(false);
            jobService.saveJob(new SaveJobRequest().setDto(dto).setOrigin(SaveJobRequest.SAVE_ORIGIN.SAVE_SLOT));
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
