package com.company.product.services.job.run.jobRunner.thread.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetails;

class JobRunTaskTest {

    /**
     * A run request's failover type passes by name to the run task (JobFacade.run) and from there to the job execution.
     */
    @Test
    void carriesEachFailoverTypeOfARunRequestToTheJobExecution() {
        for (ApiConstants.FAILOVER_TYPE type : ApiConstants.FAILOVER_TYPE.values()) {
            JobRunTask.FAILOVER_TYPE runTaskType = DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class, type);
            assertEquals(type.name(), DtoHelperService.convertTo(SiteRecoveryFailoverActionDetails.FAILOVER_TYPE.class, runTaskType).name());
        }
    }
}
