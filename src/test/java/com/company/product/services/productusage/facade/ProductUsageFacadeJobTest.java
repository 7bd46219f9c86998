package com.company.product.services.productusage.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.ProductUsageDao;

import java.net.http.HttpClient;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * The product usage bundle that the browser sends: without a licence no usage data is collected, so there is no bundle to send,
 * and marking a send as done is accepted. The usage data counts the runs of replications from backups.
 */
class ProductUsageFacadeJobTest {

    @Test
    void noUsageBundleWithoutLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ProductUsageManagement", "createEncodedProductUsageBundle", "null");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        assertFalse(answer.contains("\"result\""), answer);
        answer = call(session, "ProductUsageManagement", "markSendProductUsageBundleCompleted", "null");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
    }

    @Test
    void failedRunOfAReplicationFromBackupsIsCounted() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        Job job = new Job().setType(Job.TYPE.REPLICATION).setFromBackup(true).setName("Usage " + UUID.randomUUID());
        JobExecution run = new JobExecution().setJob(job).setState(JobExecution.STATE.FAILED).setFinished(DateTime.now().minusMinutes(1));
        int[] failed = {-1};
        context.getBean(RunAsService.class).runAs(() -> {
            gr.saveInNew(job);
            gr.saveInNew(run);
            try {
                failed[0] = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() {
                        return (T) context.getBean(ProductUsageDao.class).collectReplicationFromBackupJobStatisticInfo().getNoOfFailedJobRuns();
                    }
                });
            } finally {
                gr.removeInNew(run);
                gr.removeInNew(job);
            }
        }, BasicAccountInfo.createMasterSystem());
        assertTrue(failed[0] > 0, String.valueOf(failed[0]));
    }
}
