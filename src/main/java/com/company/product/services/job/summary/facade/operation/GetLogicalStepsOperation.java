package com.company.product.services.job.summary.facade.operation;

import com.company.product.api.services.job.summary.dto.logicalsteps.JobLogicalStepInfoDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The job-level logical steps (those before and after the objects are processed) of a run of the
 * job: of the given run, or of the newest run when none is given.
 * <p>
 * The properties of the run and of its process steps are copied by name onto the DTO.
 */
@Component
public class GetLogicalStepsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Transactional(readOnly = true)
    public JobLogicalStepInfoDto run(Job job, @N Long jobExecutionId) throws JobSummaryServiceException {
        try {
            JobExecution execution;
            if (jobExecutionId != null) {
                execution = gr.get(JobExecution.class, jobExecutionId);
            } else {
                List<JobExecution> last = jobExecutionService.getTwoLastExecutionsWithSkipped(job);
                execution = last.isEmpty() ? null : last.get(0);
            }
            JobLogicalStepInfoDto dto = new JobLogicalStepInfoDto();
            if (execution == null) {
                return dto;
            }
            JobDtoConversionService.copyProperties(execution, dto);
            List<JobProcessExecutionStep> steps = gr.getMultipleByAttribute(JobProcessExecutionStep.class, null,
                    "jobExecution", execution);
            for (JobProcessExecutionStep step : steps) {
                JobDtoConversionService.copyProperties(step, dto, "id", "state", "started", "finished");
            }
            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }
}
