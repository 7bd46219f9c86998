package com.company.product.hypervisors.nas.ict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.NasShareJob;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.job.management.core.model.Job;

/**
 * The ICT of a NAS backup job, begun behind the licence check: the services below the facades add an emulated NAS, save a backup job
 * of one of its file shares and check the job's share as a job run does; the share passes while the NAS has it, and once it is gone
 * the run fails for good. The job ICT that runs over all NAS jobs runs through the same check and fails on none.
 */
class NasIctJobTest {

    @Test
    void aShareThatTheNasNoLongerHasFailsTheJobRunWithoutRetry() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        RunAsService runAs = context.getBean(RunAsService.class);
        IctService ictService = context.getBean(IctService.class);
        try (NasShareJob made = NasShareJob.made("NAS ICT")) {
            assertEquals(RunIctOnSourceObjectResponse.RUN.NEUTRAL, runCheck(context, made.job).getRun());
            List<Integer> failedJobs = new ArrayList<>();
            runAs.runAs(() -> failedJobs.add(ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE,
                CommonConstants.HvType.NAS)).getFailedJobCount()), BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(0), failedJobs);

            runAs.runAs(() -> gr.write(() -> gr.remove(gr.reattach(made.share))), BasicAccountInfo.createMasterSystem());
            RunIctOnSourceObjectResponse gone = runCheck(context, made.job);
            assertEquals(RunIctOnSourceObjectResponse.RUN.FAIL, gone.getRun());
            assertFalse(gone.shouldRetry());
        }
    }

    private static RunIctOnSourceObjectResponse runCheck(ApplicationContext context, Job job) throws Exception {
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<RunIctOnSourceObjectResponse> response = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> gr.read(() -> {
            Job attached = gr.reattach(job);
            response.add(context.getBean(IctService.class).runIctOnSourceObject(new RunIctOnSourceObjectRequest().setReason(IctService.REASON.JOB_RUN)
                .setSourceObject(attached.getObjects().get(0)).setSourceObjectParent(attached).setActivity(EventConstants.ACTIVITY.BACKUP)));
        }), BasicAccountInfo.createMasterSystem());
        return response.get(0);
    }
}
